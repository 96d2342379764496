/*
 * Posts and cancels the notification for an incoming order push, reusing AppelEntrant's
 * PendingIntent and builder with its own channel and sound. Numbers come from the order id, so
 * annuler needs the same id that afficher received.
 */
package tech.evnotor.zandomboka;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

/** Course entrante (push « course ») : notification qui ouvre la commande dans l'appli. */
final class CourseEntrante {

    private CourseEntrante() {}

    private static int numero(String courseId) {
        // The "course_" prefix keeps these numbers apart from call numbers for the same id.
        return ("course_" + courseId).hashCode();
    }

    static void afficher(Context ctx, Map<String, String> data) {
        String id = data.get("order_id");
        if (id == null) return;
        int numero = numero(id);
        // Unlike a call, this sets no EXTRA_APPEL and no full-screen intent, so the order page
        // does not show over the lock screen.
        PendingIntent ouvrir = AppelEntrant.ouvrir(ctx, new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, "/commande.php?id=" + Uri.encode(id)), numero);
        NotificationManagerCompat.from(ctx).notify(numero, AppelEntrant.notification(ctx,
                "zando_courses", "Courses", R.raw.zando_notification, data, ouvrir).build());
    }

    static void annuler(Context ctx, String courseId) {
        if (courseId != null) NotificationManagerCompat.from(ctx).cancel(numero(courseId));
    }
}
