/*
 * Posts and cancels the full-screen, ringing notification for an incoming call push, and lends its
 * PendingIntent and builder helpers to CourseEntrante. afficher reads call_id from the push data,
 * derives a notification number from it, and builds an intent that opens MainActivity on the call
 * page flagged as a call. It then posts a high-priority, ongoing notification whose tap and
 * full-screen action both fire that one intent. annuler recomputes the number from the id, so it
 * only removes the notification when given the same id string afficher received.
 */
package tech.evnotor.zandomboka;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

/** Appel entrant (push « appel ») : notification plein écran qui ouvre l'appel dans l'appli. */
final class AppelEntrant {

    private AppelEntrant() {}

    /** Numéro de la notification d'un appel : le même pour le même identifiant. */
    static int numero(String appelId) {
        // The "appel_" prefix keeps call numbers apart from order numbers built from the same id.
        // A repeated push for one id gets the same number and replaces its notification instead of
        // adding one.
        return ("appel_" + appelId).hashCode();
    }

    static void afficher(Context ctx, Map<String, String> data) {
        String id = data.get("call_id");
        // A push without call_id posts nothing.
        if (id == null) return;
        int numero = numero(id);
        // The number is both the notification id and the PendingIntent request code, so each call
        // keeps its own PendingIntent. Uri.encode keeps characters such as & or # inside the id
        // parameter.
        PendingIntent ouvrir = ouvrir(ctx, new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, "/appel.php?id=" + Uri.encode(id))
                .putExtra(MainActivity.EXTRA_APPEL, true), numero);
        NotificationManagerCompat.from(ctx).notify(numero, notification(ctx, "zando_appels", "Appels",
                R.raw.zando_sonnerie, data, ouvrir)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                // Plein écran : l'appel s'affiche même téléphone verrouillé.
                .setFullScreenIntent(ouvrir, true)
                .build());
    }

    static void annuler(Context ctx, String appelId) {
        if (appelId != null) NotificationManagerCompat.from(ctx).cancel(numero(appelId));
    }

    /** Ouvre MainActivity avec l'intent donné, depuis une notification. Sert aussi aux courses. */
    static PendingIntent ouvrir(Context ctx, Intent intent, int numero) {
        // SINGLE_TOP lets a MainActivity already on top receive the tap as a new intent instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code. FLAG_IMMUTABLE is required by recent Android versions.
        return PendingIntent.getActivity(ctx, numero, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Notification prioritaire sur le canal donné (créé s'il manque, avec son son),
     * dont le tap lance {@code ouvrir}. Sert aussi aux courses.
     */
    static NotificationCompat.Builder notification(Context ctx, String canal, String nomCanal, int son,
                                                   Map<String, String> data, PendingIntent ouvrir) {
        Uri sonnerie = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + son);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and an app cannot change a channel's sound once it
        // is created, so the first son given for a canal stays. Below O, the builder's setSound
        // and setPriority apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(canal) == null) {
            NotificationChannel c = new NotificationChannel(canal, nomCanal, NotificationManager.IMPORTANCE_HIGH);
            c.setSound(sonnerie, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            nm.createNotificationChannel(c);
        }
        // The title and body are null when the push lacks them.
        return new NotificationCompat.Builder(ctx, canal)
                .setSmallIcon(R.drawable.ic_stat_zando)
                .setColor(ContextCompat.getColor(ctx, R.color.zando_orange))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(sonnerie)
                .setAutoCancel(true)
                .setContentIntent(ouvrir);
    }
}
