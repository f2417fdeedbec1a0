package fr.dorladex.foyer;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

/**
 * Accusé de réception des messages : « recu » dès la réception du push, puis « notif » si la
 * notification a pu être vue — téléphone allumé, déverrouillé, sans filtre d'interruption, AU
 * MOMENT de la réception. Sinon « notif » attend le prochain déverrouillage.
 */
final class Accuse {

    private Accuse() {
    }

    /** Émet le « reçu » si le push est un message. */
    static void onPush(Context context, Intent intent) {
        // Only FCM data pushes count; any other action leaves both acknowledgements untouched.
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || !"message".equals(extras.getString("kind"))) {
            return;
        }
        Context app = context.getApplicationContext();
        // "recu" is sent before the visibility check, and its result decides whether "notif" may
        // follow, straight away or at the next unlock.
        boolean accepted = send(app, "recu");
        // Short-circuit: shownSoon, which sleeps up to about 1 s on the calling thread, only runs
        // when the screen is on, unlocked and unfiltered.
        if (!underEyes(app) || !shownSoon(app)) {
            // Pas vu à l'écran : « lu » viendra du déverrouillage, si le « reçu » a été accepté.
            if (accepted) {
                waiting(app, true);
            }
            return;
        }
        // « lu » ne part que si le « reçu » a été accepté par le serveur.
        if (accepted) {
            send(app, "notif");
        }
    }

    /** Écoute les déverrouillages : un déverrouillage envoie le « lu » en attente. */
    static void listen(Context context) {
        Context app = context.getApplicationContext();
        // Registered on the application context for ACTION_USER_PRESENT only, and not exported, so
        // other apps cannot trigger a "notif".
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent i) {
                try {
                    if (!waiting(app)) {
                        return;
                    }
                    // Drapeau consommé tout de suite : un second déverrouillage ne renvoie rien.
                    waiting(app, false);
                    // La notification doit encore être affichée pour être lue.
                    if (!shown(app)) {
                        return;
                    }
                    // Thread dédié : pas d'appel réseau sur le thread principal.
                    new Thread(() -> send(app, "notif"), "foyer-accuse").start();
                } catch (Throwable ignore) {
                    // Tout échec ici s'arrête en silence : surtout pas au déverrouillage.
                }
            }
        }, new IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static boolean underEyes(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (pm == null || km == null || nm == null) {
            return false;
        }
        // Le son doit être actif : seul le filtre ALL laisse passer toutes les notifications.
        if (nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
            return false;
        }
        // Both are required: screen on and keyguard not locked.
        return pm.isInteractive() && !km.isKeyguardLocked();
    }

    /** Une notification « messages » est-elle posée dans la barre ? (API 26+) */
    private static boolean shown(Context context) {
        // Below API 26 this is always false, so on those versions "notif" is never sent, neither
        // at reception nor at unlock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            String channel = sbn.getNotification().getChannelId();
            // Prefix match, so the generation suffix added by Canaux.id still matches: "messages2"
            // with GEN = 2.
            if (channel != null && channel.startsWith("messages")) {
                return true;
            }
        }
        return false;
    }

    /** L'affichage n'est pas instantané après la réception : on attend la pose, puis on tranche. */
    private static boolean shownSoon(Context context) {
        // 4 checks, 250 ms apart: at most about 1 s of sleep, including the sleep after the last
        // check. An interrupt ends the wait as not shown.
        for (int i = 0; i < 4; i++) {
            if (shown(context)) {
                return true;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignore) {
                return false;
            }
        }
        return false;
    }

    private static final String PREFS = "foyer_accuse";
    /** Un « lu » différé vaut jusqu'au prochain déverrouillage — pas au-delà de douze heures. */
    private static final long WAIT_MAX_MS = 12L * 60L * 60L * 1000L;
    private static final String WAITING = "attente";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Stores the arming time rather than a boolean, so the reader can expire it.
     */
    private static void waiting(Context context, boolean armed) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (armed) {
            editor.putLong(WAITING, System.currentTimeMillis());
        } else {
            editor.remove(WAITING);
        }
        editor.apply();
    }

    private static boolean waiting(Context context) {
        long since = prefs(context).getLong(WAITING, 0L);
        // 0 means not armed. Armed at T, an unlock at T+13 h gives false, since WAIT_MAX_MS is
        // 43,200,000 ms (12 h).
        return since > 0 && System.currentTimeMillis() - since < WAIT_MAX_MS;
    }

    /** Poste l'accusé « {"etat": ...} » ; vrai si le serveur répond 200. */
    private static boolean send(Context context, String etat) {
        // etat is concatenated without escaping; every call in this class passes the literal
        // "recu" or "notif".
        int code = Serveur.post(context, "/api/messages/accuse", "{\"etat\":\"" + etat + "\"}");
        return code == 200;
    }
}
