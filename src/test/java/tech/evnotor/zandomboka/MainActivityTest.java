package tech.evnotor.zandomboka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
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

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The device's WebView package: the host's part. */
    static void webView() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.135";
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
    public void job1_opensTheSite() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView wv = webViewOf(a);
        assertEquals(MainActivity.SITE, shadowOf(wv).getLastLoadedUrl());
        assertNotNull(a.getBridge().getPlugin("ZandoVeille"));
        assertNotNull(a.getBridge().getPlugin("PushNotifications"));
        assertEquals(0xFF0F1B3D, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
        assertNotNull(shadowOf(wv).getJavascriptInterface("ZandoHL"));
        assertNotNull(shadowOf(wv).getJavascriptInterface("ZandoMaj"));

        String ua = wv.getSettings().getUserAgentString();
        assertTrue(ua, ua.endsWith(" ZandoApp/1.1.1 Zcanal/direct"));
        c.pause().resume();
        assertEquals(ua, wv.getSettings().getUserAgentString());
        assertEquals(100, wv.getSettings().getTextZoom());

        WindowInsetsCompat avecClavier = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
                .setVisible(WindowInsetsCompat.Type.ime(), true)
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .build();
        WindowInsetsCompat recus = ViewCompat.dispatchApplyWindowInsets(wv, avecClavier);
        assertEquals(Insets.NONE, recus.getInsets(WindowInsetsCompat.Type.ime()));
        assertFalse(recus.isVisible(WindowInsetsCompat.Type.ime()));
        assertEquals(60, recus.getInsets(WindowInsetsCompat.Type.statusBars()).top);
    }

    @Test
    public void textZoomIsCappedAt115() {
        RuntimeEnvironment.setFontScale(1.5f);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(115, webViewOf(a).getSettings().getTextZoom());
    }

    @Test
    public void idsOfRNameTheAppResources() throws Exception {
        Context a = RuntimeEnvironment.getApplication();
        Resources res = a.getResources();
        int trouvees = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() != int.class) continue;
                // Chaque ressource que l'appli livre a, dans la table compilée, l'id de R.java.
                int id = res.getIdentifier(f.getName().replace('_', '.'), type.getSimpleName(), a.getPackageName());
                if (id == 0) id = res.getIdentifier(f.getName(), type.getSimpleName(), a.getPackageName());
                if (id == 0) continue; // déclarée dans R.java, mais qu'aucun job n'utilise
                assertEquals(f.getName(), f.getInt(null), id);
                trouvees++;
            }
        }
        assertEquals(15, trouvees);
    }
}
