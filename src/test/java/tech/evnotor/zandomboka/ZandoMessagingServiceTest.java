/*
 * Feeds data pushes to ZandoMessagingService.onMessageReceived and checks the notifications posted
 * through AppelEntrant and CourseEntrante. It also checks that a push reaches a listener
 * registered through the Capacitor bridge. setUp builds a fresh service for each test and sets
 * MainActivity.auPremierPlan to false, the background case the call tests expect.
 */
package tech.evnotor.zandomboka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZandoMessagingServiceTest {

    private ZandoMessagingService service;
    private NotificationManager nm;

    @Before
    public void setUp() {
        MainActivityTest.webView();
        // This static field persists across tests, so a test that sets it true must not leak into
        // the next.
        MainActivity.auPremierPlan = false;
        service = Robolectric.buildService(ZandoMessagingService.class).create().get();
        nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A data-only push as FCM delivers it. */
    private void push(String... cleValeur) {
        Map<String, String> data = new HashMap<>();
        // Reads alternating keys and values, so the count must be even; an odd count throws on the
        // last key.
        for (int i = 0; i < cleValeur.length; i += 2) data.put(cleValeur[i], cleValeur[i + 1]);
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    private Notification appel(String id) {
        // Looks the call up by the same number AppelEntrant posts it under.
        return shadowOf(nm).getNotification(AppelEntrant.numero(id));
    }

    @Test
    public void incomingCallOpensTheCall() {
        push("type", "appel", "call_id", "9", "title", "Maman", "body", "Appel entrant");
        Notification n = appel("9");
        // A call gets a full-screen intent, and its channel rings with the raw ringtone.
        assertNotNull(n.fullScreenIntent);
        assertTrue(nm.getNotificationChannel(n.getChannelId()).getSound().toString()
                .endsWith("/" + R.raw.zando_sonnerie));

        // Building the activity from the tap's saved intent loads the call page.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertEquals(MainActivity.SITE + "/appel.php?id=9",
                shadowOf(MainActivityTest.webViewOf(a)).getLastLoadedUrl());
        // Opening the call removes its notification.
        assertNull(appel("9"));
    }

    @Test
    public void callsPostedOnlyFromTheBackgroundAndDataOnly() {
        // In the foreground, no call notification is posted.
        MainActivity.auPremierPlan = true;
        push("type", "appel", "call_id", "1");
        assertNull(appel("1"));
        MainActivity.auPremierPlan = false;
        // A push carrying gcm.n. notification keys is not posted as a call either.
        push("type", "appel", "call_id", "2", "gcm.n.e", "1", "gcm.n.title", "Appel");
        assertNull(appel("2"));
    }

    @Test
    public void callEndRemovesOnlyItsCall() {
        push("type", "appel", "call_id", "3");
        // A call end without call_id leaves the call in place; only the matching id removes it.
        push("type", "appel_fin");
        assertNotNull(appel("3"));
        push("type", "appel_fin", "call_id", "3");
        assertNull(appel("3"));
    }

    @Test
    public void incomingOrderOpensTheOrder() {
        push("type", "course", "order_id", "5", "title", "Course", "body", "Nouvelle commande");
        // Exactly one notification, on a channel with the order sound.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(nm.getNotificationChannel(n.getChannelId()).getSound().toString()
                .endsWith("/" + R.raw.zando_notification));
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        // Opening the order leaves no notification.
        assertEquals(0, shadowOf(nm).size());

        push("type", "course", "order_id", "6");
        // An order end with the matching id removes its notification.
        push("type", "course_fin", "order_id", "6");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void everyPushReachesTheSite() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = MainActivityTest.webViewOf(a);
        // The site listens as Capacitor's web layer does, through the bridge.
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"PushNotifications\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"pushNotificationReceived\"}}");
        // The bridge runs plugin calls on the looper of its taskHandler; idling it completes the
        // registration before the push arrives.
        Handler plugins = ReflectionHelpers.getField(a.getBridge(), "taskHandler");
        shadowOf(plugins.getLooper()).idle();

        push("type", "appel", "call_id", "4", "title", "Papa");
        // The push reaches the page through JS evaluated on the main looper, which carries
        // callback 7 and the push data.
        ShadowLooper.idleMainLooper();
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"7\"") && js.contains("\"call_id\":\"4\""));
    }
}
