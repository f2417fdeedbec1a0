package fr.dorladex.foyer;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/*
 * Réception FCM : les messages du foyer (balise « foyer ») sont traités ici,
 * les autres passent à la couche push habituelle.
 */
public class Sonnette extends MessagingService {

    /** Un réveil plus vieux que vingt minutes n'a rien à sonner : c'est la borne. */
    static final long MAX_AGE_MS = 20 * 60_000L;

    @Override
    public void handleIntent(Intent intent) {
        // The push layer always runs. A failing acknowledgement is swallowed after it.
        super.handleIntent(intent); /* couche push habituelle d'abord */
        try {
            Accuse.onPush(this, intent);
        } catch (Throwable ignored) {
            /* l'accusé de réception n'empêche pas la notification */
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remote) {
        Map<String, String> data = remote.getData();
        // Position orders are consumed here and never reach the push layer, even when applying
        // them fails.
        if ("position".equals(data.get("foyer"))) {
            try {
                PositionService.order(this, data.get("ordre"));
            } catch (Throwable ignored) {
                /* ordre non appliqué */
            }
            return; /* pas transmis à la couche push */
        }
        if (!"reveil".equals(data.get("foyer"))) {
            super.onMessageReceived(remote);
            return;
        }
        // Every alarm without an id shares the id "reveil".
        String id = data.get("id") == null || data.get("id").isEmpty()
                ? "reveil" : data.get("id");
        String title = data.get("title") == null || data.get("title").isEmpty()
                ? "Réveil Foyer" : data.get("title");
        long now = System.currentTimeMillis();
        long at;
        try {
            // A missing or unparsable "at" counts as now, so such an alarm is never too old.
            at = Long.parseLong(data.get("at"));
        } catch (Exception ex) {
            at = now;
        }
        // For example, at = now − 25 min gives 1,500,000 > 1,200,000, so it is dropped. An "at" in
        // the future gives a negative age and passes.
        if (now - at > MAX_AGE_MS) return; /* trop vieux : silence plutôt que de sonner à contretemps */
        if (!Reveils.claim(this, id, title, at)) return; /* réveil déjà pris en charge */
        try {
            ContextCompat.startForegroundService(this,
                    new Intent(this, ReveilService.class)
                            .putExtra("id", id).putExtra("title", title)
                            .putExtra("at", at));
        } catch (Exception ex) {
            // démarrage au premier plan refusé : la notification de secours ne demande rien de tel.
            ReveilService.notifyBackup(this, id, title);
        }
    }
}
