/*
 * Gives the web layer control over location sharing. The private etat builds a snapshot from
 * PositionService: permissions, precision, background access, whether it is running, whether
 * sharing is wanted, the last send and the stop reason, plus whether notifications are enabled.
 * Every method except reglages answers with that snapshot. demander requests permissions in two
 * stages, first the location alias and then background on API 29+ when fond is asked. regler
 * stores the wish and then starts or stops the service.
 */
package fr.dorladex.foyer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Partage de position : autorisations, état et marche/arrêt du PositionService.
 */
@CapacitorPlugin(
        name = "Position",
        permissions = {
                @Permission(alias = "position", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }),
                // Envoi une fois l'application fermée : à demander à part de l'autorisation
                // de localisation.
                @Permission(alias = "fond", strings = {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                })
        })
public class PositionPlugin extends Plugin {

    private JSObject etat() {
        Context context = getContext();
        JSObject data = new JSObject();
        data.put("position", PositionService.granted(context));
        data.put("precise", PositionService.precise(context));
        data.put("fond", PositionService.background(context));
        // This reads PositionService.running as it is at the moment etat is called.
        data.put("actif", PositionService.running);
        data.put("voulu", PositionService.wanted(context));
        data.put("envoi", PositionService.sentAt(context));
        data.put("arret", PositionService.stopReason(context));
        data.put("notifs", NotificationManagerCompat.from(context).areNotificationsEnabled());
        return data;
    }

    @PluginMethod
    public void etat(PluginCall call) {
        call.resolve(etat());
    }

    @PluginMethod
    public void demander(PluginCall call) {
        Context context = getContext();
        if (!PositionService.granted(context)) {
            // After this first grant, decide only returns the state. Asking for background access
            // takes another demander call with fond.
            requestPermissionForAlias("position", call, "decide");
            return;
        }
        // Android 9 et avant : l'arrière-plan vient avec la localisation, rien à demander.
        boolean fond = Boolean.TRUE.equals(call.getBoolean("fond", false));
        // Background access is a separate permission only from API 29; on earlier versions the
        // state is returned directly.
        if (fond && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !PositionService.background(context)) {
            requestPermissionForAlias("fond", call, "decide");
            return;
        }
        call.resolve(etat());
    }

    // decide is used for both aliases. Whatever the user chose, it resolves with the current
    // snapshot and never rejects.
    @PermissionCallback
    private void decide(PluginCall call) {
        call.resolve(etat());
    }

    @PluginMethod
    public void regler(PluginCall call) {
        Context context = getContext();
        boolean actif = Boolean.TRUE.equals(call.getBoolean("actif", false));
        // The wish is stored whether or not the start succeeds; etat reports it as voulu.
        PositionService.want(context, actif);
        if (actif) {
            PositionService.start(context, true);
        } else {
            PositionService.stop(context);
        }
        JSObject data = etat();
        // The snapshot's running flag is overridden here. It is reported true when enabling with
        // location granted, and false whenever disabling, whatever running reads at this moment.
        if (actif && PositionService.granted(context)) {
            data.put("actif", true);
        }
        if (!actif) {
            data.put("actif", false);
        }
        call.resolve(data);
    }

    /** Ouvre la fiche de l'application dans les réglages du système. */
    @PluginMethod
    public void reglages(PluginCall call) {
        try {
            // The settings page is opened in its own task. If no activity handles the intent, the
            // call is rejected.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception erreur) {
            call.reject("Réglages introuvables");
        }
    }
}
