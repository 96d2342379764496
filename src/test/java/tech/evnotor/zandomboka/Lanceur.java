package tech.evnotor.zandomboka;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import site.SiteLocal;

/**
 * The app's start (README): runs MainActivity under Robolectric as Android launches it, with the
 * launcher intent, a link given on the command line as a VIEW intent, or files given on it as a
 * share (SEND / SEND_MULTIPLE of content URIs) to the stand-in of the site, and prints the URL the
 * WebView loaded, its user agent and its JS interfaces.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanceur {

    public static void main(String[] args) {
        System.setProperty("zando.lancer", String.join(" ", args));
        Result r = new JUnitCore().run(Lanceur.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void lancer() throws Exception {
        MainActivityTest.webView();
        String[] args = System.getProperty("zando.lancer", "").trim().split("\\s+");
        Intent intent = args[0].isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(args[0]));
        SiteLocal site = null;
        if (!args[0].isEmpty() && !args[0].startsWith("http")) {
            // A share of the files given, as another app gives them, to the stand-in of the site.
            site = new SiteLocal(Files.createTempDirectory("site"));
            CookieManager.getInstance().setCookie(MainActivity.SITE, SiteTest.SESSION);
            File[] fichiers = new File[args.length];
            for (int i = 0; i < args.length; i++) fichiers[i] = new File(args[i]).getAbsoluteFile();
            ArrayList<Uri> uris = AutreAppli.partager(fichiers);
            intent = uris.size() == 1
                    ? new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris.get(0))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        WebView wv = Robolectric.buildActivity(MainActivity.class, intent).setup().get().getBridge().getWebView();
        if (site != null) {
            SiteTest.attendre(() -> shadowOf(wv).getLastLoadedUrl().contains("partage"));
            for (SiteLocal.Recu r : site.recus) System.out.println("Site received: " + r.nom + " " + r.type + " " + r.octets.length + " bytes");
            site.arreter();
        }
        System.out.println("WebView loaded: " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("User agent: " + wv.getSettings().getUserAgentString());
        Map<String, Object> js = ReflectionHelpers.getField(shadowOf(wv), "javascriptInterfaces");
        System.out.println("JS interfaces: " + new TreeSet<>(js.keySet()));
    }
}
