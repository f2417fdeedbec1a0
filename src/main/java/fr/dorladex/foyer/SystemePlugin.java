/*
 * Gives the JavaScript side the phone state that decides whether a ring will be heard, opens a
 * chosen system or manufacturer settings screen, and plays a short test beep. `etat` builds one
 * flat snapshot object from the notification, audio and power services. `ouvrir` tries the
 * requested screen and then falls back to the app details page and then to the global settings.
 * Each launch goes through `start`, which turns a failed launch into `false`. `bip` picks sound,
 * vibration or nothing from the current ringer mode.
 */
package fr.dorladex.foyer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/*
 * État du téléphone utile à la sonnerie (notifications, canaux, mode
 * sonnerie, batterie), ouverture des réglages système ou OEM, et bip d'essai.
 *
 * Tous les accès ici sont traités au mieux : jamais une erreur qui fuite
 * côté appelant.
 */
@CapacitorPlugin(name = "Systeme")
public class SystemePlugin extends Plugin {

    /**
     * Joins manufacturer and brand and lowercases them with `Locale.ROOT`, so the substring tests
     * in `ouvrir` match whatever the case or the device language; for example "Xiaomi Redmi"
     * becomes "xiaomi redmi", which `contains("xiaomi")` accepts.
     */
    private static String maker() {
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
    }

    @PluginMethod
    public void etat(PluginCall call) {
        // A key is simply left out of the result when its system service is missing: "npd" needs
        // the notification manager, and "sonnerie", "volume" and "volumeMax" need the audio
        // manager.
        Context ctx = getContext();
        JSObject r = new JSObject();
        r.put("fabricant", Build.MANUFACTURER);
        r.put("modele", Build.MODEL);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("gen", Canaux.GEN);

        r.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());

        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        JSArray chaines = new JSArray();
        // Channels exist only from API 26, so older phones get an empty "canaux" array rather than
        // no key.
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannel ch : nm.getNotificationChannels()) {
                JSObject co = new JSObject();
                co.put("id", ch.getId());
                co.put("importance", ch.getImportance());
                // A channel without a sound reports an empty string, so the caller never sees null
                // there.
                co.put("son", ch.getSound() == null ? "" : ch.getSound().toString());
                co.put("vibre", ch.shouldVibrate());
                chaines.put(co);
            }
        }
        r.put("canaux", chaines);

        /* Ne pas déranger ouvert = le filtre d'interruption n'est pas TOUT ALLOW */
        if (nm != null) {
            // True for every filter other than ALL, so priority-only, alarms-only and total
            // silence all count as Do Not Disturb.
            r.put("npd", nm.getCurrentInterruptionFilter()
                    != NotificationManager.INTERRUPTION_FILTER_ALL);
        }

        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            int mode = am.getRingerMode();
            r.put("sonnerie", mode == AudioManager.RINGER_MODE_SILENT ? "silencieux"
                    : mode == AudioManager.RINGER_MODE_VIBRATE ? "vibreur" : "normal");
            // Volume is read on the notification stream, the same stream `bip` plays on.
            r.put("volume", am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            r.put("volumeMax", am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        }

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Reported as false, not left out, when the power manager is missing, so "batterie" is
        // always present.
        r.put("batterie",
                pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));

        call.resolve(r);
    }

    @PluginMethod
    public void ouvrir(PluginCall call) {
        Context ctx = getContext();
        String pkg = ctx.getPackageName();
        Uri pkgUri = Uri.parse("package:" + pkg);
        // With no "ecran" the default is "fiche"; any name that matches no case skips the switch
        // and goes straight to the fallback chain below.
        String entree = call.getString("ecran", "fiche");
        String ouvert = null;

        switch (entree == null ? "fiche" : entree) {
            case "batterie":
                /* Demande d'exemption d'abord (une ligne, « oui/annuler ») ; déjà exemptée ou refusée, la liste des optimisations de toutes les applis. */
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                boolean exempte = pm != null && pm.isIgnoringBatteryOptimizations(pkg);
                // The exemption dialog is tried only when the app is not yet exempt; if the app is
                // already exempt or the dialog will not launch, the short-circuit moves on to the
                // settings list of all apps.
                if ((!exempte && start(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri)))
                        || start(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
                    ouvert = "batterie";
                }
                break;
            case "canal":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String id = call.getString("canal", "");
                    Intent ch = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, id);
                    // The channel screen is tried only with a non-empty channel id; otherwise this
                    // step is skipped and the app's notification settings are tried next.
                    if (id != null && !id.isEmpty() && start(ch)) ouvert = "canal";
                }
                if (ouvert == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && start(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg))) {
                    ouvert = "notifications";
                }
                break;
            case "son":
                if (start(new Intent(Settings.ACTION_SOUND_SETTINGS))) ouvert = "son";
                break;
            case "notifications":
                // Below API 26 this screen is not tried, so the call ends in the fallback chain.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && start(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg))) {
                    ouvert = "notifications";
                }
                break;
            case "demarrage": {
                /* Le menu OEM où autoriser la relance en arrière-plan. Le composant change selon le modèle, on essaie chaque carte du fabricant. */
                String m = maker();
                // Other makers keep this empty array, so the loop does nothing and the fallback
                // chain runs.
                String[][] cartes = new String[0][];
                if (m.contains("vivo") || m.contains("iqoo")) cartes = AUTOSTART_VIVO;
                else if (m.contains("oneplus") || m.contains("oppo")
                        || m.contains("realme")) cartes = AUTOSTART_OPLUS;
                else if (m.contains("xiaomi") || m.contains("redmi")
                        || m.contains("poco")) cartes = AUTOSTART_XIAOMI;
                for (String[] c : cartes) {
                    // Candidates are tried in table order and the first one that launches wins; a
                    // component missing on this model makes `start` return false, so the next one
                    // is tried.
                    if (start(new Intent().setComponent(new ComponentName(c[0], c[1])))) {
                        ouvert = "demarrage";
                        break;
                    }
                }
                break;
            }
        }

        // The call is rejected only when the app details page and the global settings both fail to
        // open; otherwise "opened" names the screen actually shown, which can differ from the one
        // asked for.
        if (ouvert == null) {
            if (start(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri))) {
                ouvert = "fiche";
            } else if (start(new Intent(Settings.ACTION_SETTINGS))) {
                ouvert = "reglages";
            } else {
                call.reject("Réglages du téléphone inaccessibles");
                return;
            }
        }
        JSObject r = new JSObject();
        r.put("opened", ouvert);
        call.resolve(r);
    }

    /* Activités OEM où autoriser le démarrage en arrière-plan. */
    private static final String[][] AUTOSTART_VIVO = {
            {"com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
    };

    /**
     * Several packages and activity paths are listed because the component differs by system
     * version; their order sets the order of attempts in `ouvrir`.
     */
    private static final String[][] AUTOSTART_OPLUS = {
            {"com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.view.StartupAppListActivity"},
            {"com.oplus.safecenter",
                    "com.oplus.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter",
                    "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oneplus.security",
                    "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"},
    };

    private static final String[][] AUTOSTART_XIAOMI = {
            {"com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"},
    };

    /**
     * Adds `FLAG_ACTIVITY_NEW_TASK` to the intent it is given, which lets the launch work even
     * when the context is not an Activity; any exception, such as no matching activity, becomes
     * `false` so callers can chain the next fallback.
     */
    private boolean start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @PluginMethod
    public void bip(PluginCall call) {
        /* Sonnerie normale : son de notification (+ vibration), vibreur : vibration seule, mode silencieux : rien du tout. */
        Context ctx = getContext();
        boolean sonne = false;
        try {
            AudioManager am = (AudioManager)
                    ctx.getSystemService(Context.AUDIO_SERVICE);
            // A missing audio manager is treated as normal ringer mode, so the beep is still
            // attempted.
            int mode = am == null
                    ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                Uri son = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // No default notification sound, or no ringtone for its URI, leaves `sonne` false
                // and skips the sound without an error.
                Ringtone ringtone = son == null ? null : RingtoneManager.getRingtone(
                        ctx.getApplicationContext(), son);
                if (ringtone != null) {
                    ringtone.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    ringtone.play();
                    sonne = true;
                }
            }
            // Vibration runs in normal and vibrate modes unless the caller passes `vibre` false;
            // silent mode gets neither sound nor vibration.
            if (mode != AudioManager.RINGER_MODE_SILENT
                    && call.getBoolean("vibre", true)) {
                Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The pattern is 0 ms wait, 70 ms on, 90 ms off and 70 ms on, which gives
                        // two short pulses over 230 ms; `-1` means it does not repeat.
                        v.vibrate(VibrationEffect.createWaveform(
                                new long[]{0, 70, 90, 70}, -1));
                    } else {
                        v.vibrate(new long[]{0, 70, 90, 70}, -1);
                    }
                }
            }
        } catch (Exception ignored) {
            /* un bip raté ne mérite pas d'erreur */
        }
        JSObject r = new JSObject();
        // "played" reports only the sound, so a phone in vibrate mode that buzzed still returns
        // false.
        r.put("played", sonne);
        call.resolve(r);
    }
}
