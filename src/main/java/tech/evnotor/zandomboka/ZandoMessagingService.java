/*
 * Picks a handler from the message's "type" data key before the Capacitor service processes the
 * message as usual.
 */
package tech.evnotor.zandomboka;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/*
 * Handles data-only "appel" / "course" messages itself (and their "_fin"
 * cancellations), then always passes the message on to the Capacitor service.
 */

public class ZandoMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> map = remoteMessage.getData();
        String type = map.get("type");
        // Display branches need a data-only message, so an "appel" or "course" message that also
        // carries a notification payload matches no branch here.
        if(remoteMessage.getNotification() == null && "appel".equals(type)){
            // Incoming call screen only when the app is not in the foreground
            if(!MainActivity.auPremierPlan) {
                AppelEntrant.afficher(this, map);
            }
        } else if("appel_fin".equals(type)){
            // Cancellations match on type alone, with or without a notification payload; a missing
            // "call_id" or "order_id" is passed on as null.
            AppelEntrant.annuler(this, map.get("call_id"));
        } else if(remoteMessage.getNotification() == null && "course".equals(type)){
            CourseEntrante.afficher(this, map);
        } else if("course_fin".equals(type)){
            CourseEntrante.annuler(this, map.get("order_id"));
        }
        super.onMessageReceived(remoteMessage);
    }
}
