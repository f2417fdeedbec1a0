/*
 * Turns a web call into an ACTION_SET_ALARM intent for the phone's clock app. The method reads the
 * hour, minute, label and skipUi values, checks that some installed activity accepts the intent,
 * and then starts it. It resolves with ok true once the intent has been handed over.
 */
package fr.dorladex.foyer;

import android.content.Intent;
import android.provider.AlarmClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Intent ACTION_SET_ALARM vers l'application Horloge du téléphone : c'est l'app Horloge
 * qui pose l'alarme.
 */
@CapacitorPlugin(name = "Alarme")
public class AlarmePlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A missing hour or minute gives 7:00. The values are passed on as given, with no range
        // check here.
        int heure = call.getInt("hour", 7);
        int minute = call.getInt("minute", 0);
        String titre = call.getString("label", "Foyer");
        // When skipUi is true, the clock app is asked to set the alarm without showing its own
        // screen. Vibration is always requested.
        boolean silencieux = call.getBoolean("skipUi", false);

        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, heure)
                .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                .putExtra(AlarmClock.EXTRA_MESSAGE, titre)
                .putExtra(AlarmClock.EXTRA_VIBRATE, true)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, silencieux)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null result means no installed app declares this action, so the call is rejected
        // before startActivity could fail.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            call.reject("Aucune application Horloge compatible sur ce téléphone.");
            return;
        }

        // A resolve here only means the clock app was started; whether the alarm was saved is not
        // reported back.
        try {
            getContext().startActivity(intent);
            JSObject resultat = new JSObject();
            resultat.put("ok", true);
            call.resolve(resultat);
        } catch (Exception erreur) {
            call.reject("Aucune application Horloge ne répond : " + erreur.getMessage());
        }
    }
}
