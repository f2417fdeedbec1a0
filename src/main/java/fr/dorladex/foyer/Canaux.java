package fr.dorladex.foyer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

/**
 * Gestion des canaux de notification Android. Android ne met pas les canaux à jour
 * quand on les redéclare : les identifiants portent donc une génération, et les
 * canaux historiques sans génération sont supprimés à chaque lancement.
 */
final class Canaux {

    /**
     * Génération de configuration des canaux. Un canal Android ne se met pas à jour
     * une fois créé : changer un réglage impose de changer l'identifiant, donc
     * d'incrémenter cette génération.
     */
    static final int GEN = 2;

    /** Identifiant effectif d'un canal logique, pour la génération courante. */
    static String id(String base) {
        // Example: id("messages") gives "messages2". Accuse.shown matches on the "messages"
        // prefix.
        return base + GEN;
    }

    /** Crée les canaux attendus et supprime les canaux historiques. */
    static void ensure(Context context) {
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // An empty description leaves the channel without one. Every channel here is visible on
        // the lock screen and has sound.
        make(nm, "rappels", "Rappels", "", NotificationManager.IMPORTANCE_HIGH, true, true);
        // Messages : son + vibreur + voyant.
        make(nm, "messages", "Messages", "", NotificationManager.IMPORTANCE_HIGH, true, true);
        make(nm, "taches", "Tâches et listes", "", NotificationManager.IMPORTANCE_DEFAULT, true, true);

        // Nettoyage : suppression des canaux historiques sans génération.
        // Liste explicite plutôt qu'un balayage — inoffensif si absent.
        String[] historiques = {"rappels", "messages", "taches", "discret"};
        // Only the bare base names are deleted. Ids of an older generation, such as "messages1",
        // stay unless listed here. The new ids end in a digit, so they never match this list.
        for (String base : historiques) {
            try {
                nm.deleteNotificationChannel(base);
            } catch (Exception ignore) {
                // canal jamais créé ou API refusée : rien à faire
            }
        }
    }

    /**
     * withSound true gives the default notification sound, vibration and light. false makes the
     * channel fully silent.
     */
    private static void make(NotificationManager nm, String base, String nom, String description,
                             int importance, boolean lockVisible, boolean withSound) {
        NotificationChannel channel = ApiHelpers.newChannel(id(base), nom, importance);
        if (!description.isEmpty()) {
            channel.setDescription(description);
        }
        // Visibilité sur l'écran verrouillé : PUBLIC ou SECRET.
        channel.setLockscreenVisibility(lockVisible
                ? Notification.VISIBILITY_PUBLIC
                : Notification.VISIBILITY_SECRET);
        // Avec son : son de notification par défaut + vibreur + voyant ; sinon silencieux.
        if (withSound) {
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
        } else {
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
        }
        // Called at every launch. On an existing id, Android keeps the user's settings instead of
        // the ones set above.
        nm.createNotificationChannel(channel);
    }
}
