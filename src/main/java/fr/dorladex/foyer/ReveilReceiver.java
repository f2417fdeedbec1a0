package fr.dorladex.foyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Reçoit les alarmes « réveil » et les actions de la notification plein-écran.
 *
 * La sonnerie elle-même est confiée à {@link ReveilService}. Si le système refuse
 * de démarrer ce service, une notification de secours prend le relais.
 */
public class ReveilReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action becomes "", which matches none of the four branches below, so the
        // broadcast is ignored.
        String action = intent.getAction() == null ? "" : intent.getAction();
        String id = intent.getStringExtra("id");
        String title = intent.getStringExtra("title");

        if (Reveils.ACTION_FIRE.equals(action)) {
            // Une reprise qui sonne sort de la liste des reprises.
            Reveils.fired(context, id);
            // Un réveil déjà déclenché ne sonne pas une seconde fois.
            if (!Reveils.claim(context, id, title, intent.getLongExtra("at", 0))) return;
            try {
                // The extras are copied whole so the service gets the same "id", "title" and "at".
                // The claim is already recorded, so if this start fails only the backup
                // notification rings for this alarm.
                ContextCompat.startForegroundService(context, new Intent(context, ReveilService.class)
                        .putExtras(intent));
            } catch (Exception refusedByTheSystem) {
                // Filet de secours, distinct du réveil lui-même.
                ReveilService.notifyBackup(context, id == null ? "reveil" : id,
                        title == null || title.isEmpty() ? "Réveil Foyer" : title);
            }
        } else if (Reveils.ACTION_STOP.equals(action)) {
            ReveilService.stop(context);
        } else if (Reveils.ACTION_SNOOZE.equals(action)) {
            ReveilService.stop(context);
            // Without an id nothing is snoozed. The ringing is stopped either way.
            if (id != null) Reveils.snooze(context, id, title == null ? "Foyer" : title);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Android forgets alarms at reboot: the stored ones still to come are armed again.
            Reveils.rearm(context);
        }
    }
}
