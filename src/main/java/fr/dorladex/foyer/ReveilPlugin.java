package fr.dorladex.foyer;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

/** Pont JavaScript du reveil. */
@CapacitorPlugin(name = "Reveil")
public class ReveilPlugin extends Plugin {

    /** Remplace la liste des reveils. Renvoie combien sont reellement programmes. */
    @PluginMethod
    public void sync(PluginCall call) {
        try {
            JSArray arr = call.getArray("items");
            // A missing array is treated as an empty list.
            JSONArray items = arr == null ? new JSONArray() : new JSONArray(arr.toString());
            int count = Reveils.sync(getContext(), items);
            JSObject ret = new JSObject();
            ret.put("scheduled", count);
            ret.put("exact", Reveils.canExact(getContext()));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Programmation impossible : " + e.getMessage());
        }
    }

    /** L'etat que le reglage doit montrer : exactitude, plein ecran, notifications, batterie. */
    @PluginMethod
    public void check(PluginCall call) {
        Context ctx = getContext();
        JSObject ret = new JSObject();
        ret.put("exact", Reveils.canExact(ctx));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before API 34 there is no such permission, so full screen counts as allowed.
        boolean fs = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent();
        ret.put("fullScreen", fs);
        /* Une chaine "reveil" reglee sur l'importance nulle compte comme des notifications coupees. */
        boolean notifs = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        if (notifs && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = nm.getNotificationChannel(ReveilService.CHANNEL);
            // A channel not yet created does not count as switched off.
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) notifs = false;
        }
        ret.put("notifications", notifs);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // If the power service is unavailable, battery is reported as not exempt.
        boolean battery = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        ret.put("battery", battery);
        ret.put("count", Reveils.pending(ctx));
        ret.put("ringing", ReveilService.ringing());
        call.resolve(ret);
    }

    /**
     * Ouvre l'ecran d'Android pour la permission demandee, s'il existe. Sinon on retombe sur la fiche
     * de l'application, puis sur les reglages generaux.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        Context ctx = getContext();
        String pkg = ctx.getPackageName();
        Uri uri = Uri.parse("package:" + pkg);
        String kind = call.getString("kind", "");
        /* Sans precision, on designe la premiere permission qui manque : les notifications, puis le
         * plein ecran, puis l'exactitude. */
        if (kind == null || kind.isEmpty()) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The order is notifications, then full screen, then exactness. The first one missing
            // wins.
            if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) kind = "notifications";
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && !nm.canUseFullScreenIntent()) kind = "fullscreen";
            else if (!Reveils.canExact(ctx)) kind = "alarms";
            else kind = "app";
        }
        Intent primary = null;
        switch (kind) {
            case "alarms":
                // The exact alarm screen exists only from API 31. Below that, primary stays null
                // and the app details page opens instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    primary = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri);
                break;
            case "fullscreen":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    primary = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri);
                break;
            case "battery":
                // This opens the general battery list, so no package uri is passed.
                primary = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                break;
            case "notifications":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    primary = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                }
                break;
            default:
                primary = null;
        }
        // "opened" names the screen that actually opened, after any fallback.
        String opened = primary == null ? "app" : kind;
        if (primary == null || !start(primary)) {
            opened = "app";
            // Fallback chain: app details, then general settings, else reject.
            if (!start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))) {
                if (start(new Intent(Settings.ACTION_SETTINGS))) opened = "settings";
                else {
                    call.reject("Réglages du téléphone inaccessibles");
                    return;
                }
            }
        }
        JSObject ret = new JSObject();
        ret.put("opened", opened);
        call.resolve(ret);
    }

    private boolean start(Intent i) {
        try {
            // The flag lets startActivity work from a context that is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Programme un reveil qui sonnera dans [seconds] secondes, pour verifier de ses yeux. */
    @PluginMethod
    public void test(PluginCall call) {
        try {
            int seconds = call.getInt("seconds", 5);
            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            boolean exact = Reveils.schedule(getContext(), am, Reveils.TEST_ID,
                    System.currentTimeMillis() + seconds * 1000L, "Test du réveil Foyer");
            JSObject ret = new JSObject();
            ret.put("exact", exact);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Coupe la sonnerie en cours sans passer par l'ecran. */
    @PluginMethod
    public void stop(PluginCall call) {
        // Read before stopping so the reply describes the state at the time of the call.
        boolean was = ReveilService.ringing();
        ReveilService.stop(getContext());
        Reveils.cancelExtras(getContext());
        JSObject ret = new JSObject();
        ret.put("wasRinging", was);
        call.resolve(ret);
    }
}
