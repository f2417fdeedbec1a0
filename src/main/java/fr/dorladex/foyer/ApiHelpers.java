/*
 * Wraps framework calls that exist only from the API level named in each method's @RequiresApi.
 * Each wrapper is a single call, so a caller can keep it behind its own SDK_INT check; for
 * example, Canaux.ensure returns below API 26 before newChannel is reached.
 */
package fr.dorladex.foyer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.window.SplashScreen;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.aparajita.capacitor.biometricauth.AuthActivity;

import java.util.concurrent.Executor;

/** Appels d'API récentes, isolés pour les versions d'Android qui les connaissent. */
public final class ApiHelpers {

    @RequiresApi(26)
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(31)
    public static SplashScreen getSplashScreen(AppCompatActivity activity) {
        return activity.getSplashScreen();
    }

    @RequiresApi(28)
    public static Executor mainExecutor(AuthActivity activity) {
        return activity.getMainExecutor();
    }

    /**
     * This is the int-flags form of stopForeground, which needs API 24; the flags value is passed
     * through unchanged.
     */
    @RequiresApi(24)
    public static void stopForeground(PositionService service, int flags) {
        service.stopForeground(flags);
    }

    /**
     * This is the four-argument startForeground, which takes a foreground service type and needs
     * API 29. There is a matching overload for ReveilService further down.
     */
    @RequiresApi(29)
    public static void startForeground(PositionService service, int notifId, Notification notification, int type) {
        service.startForeground(notifId, notification, type);
    }

    /**
     * setShowWhenLocked and setTurnScreenOn are activity methods from API 27.
     */
    @RequiresApi(27)
    public static void setShowWhenLocked(ReveilActivity activity, boolean value) {
        activity.setShowWhenLocked(value);
    }

    @RequiresApi(29)
    public static void startForeground(ReveilService service, int notifId, Notification notification, int type) {
        service.startForeground(notifId, notification, type);
    }

    @RequiresApi(27)
    public static void setTurnScreenOn(ReveilActivity activity, boolean value) {
        activity.setTurnScreenOn(value);
    }
}
