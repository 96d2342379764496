/*
 * Launches MainActivity under Robolectric with launcher, link, notification and empty intents. It
 * checks the page loaded, the plugins and JS interfaces, the user agent, text zoom, keyboard
 * insets, reload when the network returns, and picture-in-picture. webView() must run before any
 * activity is built; setUp does it here, and the other test classes call it too. lancer, webViewOf
 * and js are shared with SiteTest and ZandoMessagingServiceTest.
 */
package tech.evnotor.zandomboka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The device's WebView package: the host's part. */
    static void webView() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.135";
        // Installs a fixed WebView package for the shadow, so code that reads the current WebView
        // package finds one.
        ShadowWebView.setCurrentWebViewPackage(webview);
    }

    @Before
    public void setUp() {
        webView();
    }

    static WebView webViewOf(MainActivity a) {
        return a.getBridge().getWebView();
    }

    @Test
    public void opensTheSite() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView wv = webViewOf(a);
        assertEquals(MainActivity.SITE, shadowOf(wv).getLastLoadedUrl());
        assertNotNull(a.getBridge().getPlugin("ZandoVeille"));
        assertNotNull(a.getBridge().getPlugin("PushNotifications"));
        // The window background must be this exact opaque colour.
        assertEquals(0xFF0F1B3D, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertNotNull(shadowOf(wv).getJavascriptInterface("ZandoHL"));
        assertNotNull(shadowOf(wv).getJavascriptInterface("ZandoMaj"));

        String ua = wv.getSettings().getUserAgentString();
        // The app keeps the WebView's own agent and appends its suffix. Pausing and resuming must
        // not append it a second time, as the next check shows.
        assertTrue(ua, ua.endsWith(" ZandoApp/1.1.1 Zcanal/direct"));
        c.pause().resume();
        assertEquals(ua, wv.getSettings().getUserAgentString());
        // At the default font scale of 1.0, zoom stays 100.
        assertEquals(100, wv.getSettings().getTextZoom());

        // Insets for an 800 px keyboard at the bottom and a 60 px status bar at the top.
        WindowInsetsCompat avecClavier = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .build();
        WindowInsetsCompat recus = ViewCompat.dispatchApplyWindowInsets(wv, avecClavier);
        // The WebView consumes the keyboard inset: what it passes on has no ime inset and no
        // visible ime, while the status bar inset passes through unchanged.
        assertEquals(Insets.NONE, recus.getInsets(WindowInsetsCompat.Type.ime()));
        assertFalse(recus.isVisible(WindowInsetsCompat.Type.ime()));
        assertEquals(60, recus.getInsets(WindowInsetsCompat.Type.statusBars()).top);
    }

    @Test
    public void textZoomIsCappedAt115() {
        // A font scale of 1.5 would give 150; the zoom is capped at 115.
        RuntimeEnvironment.setFontScale(1.5f);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(115, webViewOf(a).getSettings().getTextZoom());
    }

    @Test
    public void idsOfRNameTheAppResources() throws Exception {
        Context a = RuntimeEnvironment.getApplication();
        Resources res = a.getResources();
        int trouvees = 0;
        // Walks every int field of each nested R class, such as R.raw or R.drawable.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() != int.class) continue;
                // Chaque ressource que l'appli livre a, dans la table compilée, l'id de R.java.
                int id = res.getIdentifier(f.getName().replace('_', '.'), type.getSimpleName(), a.getPackageName());
                if (id == 0) id = res.getIdentifier(f.getName(), type.getSimpleName(), a.getPackageName());
                if (id == 0) continue; // déclarée dans R.java, mais que l'appli n'utilise pas
                assertEquals(f.getName(), f.getInt(null), id);
                trouvees++;
            }
        }
        // The count of resources found; adding or removing a shipped resource changes it.
        assertEquals(15, trouvees);
    }

    static ActivityController<MainActivity> lancer(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String chargee(ActivityController<MainActivity> c) {
        return shadowOf(webViewOf(c.get())).getLastLoadedUrl();
    }

    @Test
    public void linkToTheSite() {
        ActivityController<MainActivity> c = lancer(
                new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.SITE + "/live.php?id=7&x=1")));
        assertEquals(MainActivity.SITE + "/live.php?id=7&x=1", chargee(c));
        // The activity clears the link from its intent once it has loaded it.
        assertNull(c.get().getIntent().getData());

        // A link to another host is ignored, and the page stays.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ailleurs.example/live.php?id=8")));
        assertEquals(MainActivity.SITE + "/live.php?id=7&x=1", chargee(c));
        Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.SITE + "/live.php?id=9"));
        c.newIntent(lien);
        assertEquals(MainActivity.SITE + "/live.php?id=9", chargee(c));
        // The data is cleared from the intent given to newIntent as well.
        assertNull(lien.getData());
    }

    @Test
    public void notificationTap() {
        Intent tap = new Intent().putExtra(MainActivity.EXTRA_URL, "/conversation.php?id=12");
        ActivityController<MainActivity> c = lancer(tap);
        assertEquals(MainActivity.SITE + "/conversation.php?id=12", chargee(c));
        // The extra is removed after use, and an ordinary tap does not show the activity over the
        // lock screen.
        assertFalse(c.get().getIntent().hasExtra(MainActivity.EXTRA_URL));
        assertFalse(shadowOf(c.get()).getShowWhenLocked());

        // An absolute URL on another host is ignored.
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_URL, "https://ailleurs.example/x"));
        assertEquals(MainActivity.SITE + "/conversation.php?id=12", chargee(c));
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_URL, "/appel.php?id=3")
                .putExtra(MainActivity.EXTRA_APPEL, true));
        assertEquals(MainActivity.SITE + "/appel.php?id=3", chargee(c));
        // EXTRA_APPEL turns on show-when-locked and turn-screen-on.
        assertTrue(shadowOf(c.get()).getShowWhenLocked());
        assertTrue(shadowOf(c.get()).getTurnScreenOn());
    }

    static Object js(Object objet, String methode, String... args) {
        // Each argument is typed as String so reflection finds the matching signature; for
        // example, js(hl, "garder", "convs", "[42]") calls garder(String, String).
        ClassParameter<?>[] p = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) p[i] = ClassParameter.from(String.class, args[i]);
        return ReflectionHelpers.callInstanceMethod(objet, methode, p);
    }

    @Test
    public void conversationsKeptForOffline() {
        Object hl = shadowOf(webViewOf(lancer(new Intent()).get())).getJavascriptInterface("ZandoHL");
        // Only convs and conv_ keys are kept: profil is not read back, and the 400001-character
        // value is not stored.
        js(hl, "garder", "convs", "[42]");
        js(hl, "garder", "conv_42", "[\"salut\"]");
        js(hl, "garder", "profil", "x");
        js(hl, "garder", "conv_43", "x".repeat(400001));
        assertEquals("[42]", js(hl, "lire", "convs"));
        assertEquals("[\"salut\"]", js(hl, "lire", "conv_42"));
        assertNull(js(hl, "lire", "profil"));
        assertTrue(js(hl, "lire", "conv_43") == null); // sans recopier 400001 caractères en cas d'échec
        // oublier removes every kept entry.
        js(hl, "oublier");
        assertNull(js(hl, "lire", "convs"));
        assertNull(js(hl, "lire", "conv_42"));
    }

    @Test
    public void reloadWhenTheNetworkComesBack() {
        ActivityController<MainActivity> c = lancer(new Intent());
        ConnectivityManager cm = c.get().getSystemService(ConnectivityManager.class);
        for (String page : new String[] {MainActivity.SITE + "/hors-ligne.html", "https://localhost/",
                "about:blank", "data:text/html,panne", MainActivity.SITE + "/profil.php"}) {
            webViewOf(c.get()).loadUrl(page);
            // Simulates the network coming back by calling onAvailable on every registered
            // callback.
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
            // The reload waits 1500 ms, so at 1499 ms the page is unchanged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
            assertEquals(page, chargee(c));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // After the delay, the offline, localhost, blank and data pages are replaced by SITE +
            // "/", while a real site page such as profil.php is left as it is.
            assertEquals(page, page.endsWith("profil.php") ? page : MainActivity.SITE + "/", chargee(c));
        }
        c.recreate();
        // After recreation only one callback remains, so the old activity's registration is
        // removed.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        c.pause().stop().destroy();
        // Destroying the activity unregisters its callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void pictureInPictureDuringALive() {
        ActivityController<MainActivity> c = lancer(new Intent());
        // Leaving from the home page does not enter picture-in-picture; leaving from a live page
        // does.
        c.userLeaving();
        assertFalse(c.get().isInPictureInPictureMode());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.SITE + "/live.php?id=3")));
        c.userLeaving();
        assertTrue(c.get().isInPictureInPictureMode());

        // Each mode change toggles the pip class on the page's root element through evaluated JS.
        c.get().onPictureInPictureModeChanged(true, c.get().getResources().getConfiguration());
        assertEquals("document.documentElement.classList.toggle('pip',true)",
                shadowOf(webViewOf(c.get())).getLastEvaluatedJavascript());
        c.get().onPictureInPictureModeChanged(false, c.get().getResources().getConfiguration());
        assertEquals("document.documentElement.classList.toggle('pip',false)",
                shadowOf(webViewOf(c.get())).getLastEvaluatedJavascript());
    }
}
