package tech.evnotor.zandomboka;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeSet;

/**
 * The app's start (README): runs MainActivity under Robolectric as Android launches it, with the
 * launcher intent, or a link given on the command line as a VIEW intent, and prints the URL the
 * WebView loaded, its user agent and its JS interfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    public static void main(String[] args) {
        System.setProperty("zando.lancer", String.join(" ", args));
        Result r = new JUnitCore().run(Lanceur.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void lancer() {
        MainActivityTest.webView();
        String[] args = System.getProperty("zando.lancer", "").trim().split("\\s+");
        Intent intent = args[0].isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(args[0]));
        WebView wv = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge().getWebView();
        System.out.println("WebView loaded: " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("User agent: " + wv.getSettings().getUserAgentString());
        Map<String, Object> js = ReflectionHelpers.getField(shadowOf(wv), "javascriptInterfaces");
        System.out.println("JS interfaces: " + new TreeSet<>(js.keySet()));
    }
}
