package fr.dorladex.foyer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Partage de position en service de premier plan : les mesures sont envoyees au serveur. */
public class PositionService extends Service {

    private static final String PREFS = "foyer_position";
    private static final String K_WANT = "voulu";
    private static final String K_SENT_AT = "envoi";
    private static final String K_STOP = "arret";
    private static final String CHANNEL = "position";
    private static final int NOTIF_ID = 4243;

    // Instance en cours, ou null.
    private static volatile PositionService current = null;
    // Vrai tant que le service existe.
    static volatile boolean running = false;
    // Une demande de controle donnee avant le depart complet du service.
    private static volatile boolean boostAsked = false;

    // Cadence normale.
    private static final long CALM_MS = 30_000;
    private static final long CALM_MIN_MS = 15_000;
    private static final long BEAT_MS = 180_000;
    // Cadence du controle a la demande, limitee a trois minutes.
    private static final long BOOST_MS = 5_000;
    private static final long BOOST_FOR_MS = 180_000;
    // Ecart minimal entre deux envois.
    private static final long GAP_MS = 15_000;
    private static final long GAP_BOOST_MS = 5_000;
    // Deplacement minimal avant un nouvel envoi ; il s'elargit selon la precision annoncee, borne a 150 m.
    private static final float MOVE_M = 40f;
    private static final float MOVE_BOOST_M = 10f;
    private static final float MOVE_MAX_M = 150f;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    static boolean wanted(Context c) {
        return prefs(c).getBoolean(K_WANT, false);
    }

    static void want(Context c, boolean v) {
        SharedPreferences.Editor e = prefs(c).edit().putBoolean(K_WANT, v);
        // Turning sharing on clears the last stop reason. Turning it off keeps the reason so it
        // can still be read.
        if (v) e.remove(K_STOP);
        e.apply();
    }

    static long sentAt(Context c) {
        return prefs(c).getLong(K_SENT_AT, 0);
    }

    static String stopReason(Context c) {
        // An empty string means no stop reason is recorded.
        return prefs(c).getString(K_STOP, "");
    }

    // ----- le capteur et l'autorisation -----

    private static boolean has(Context c, String perm) {
        return ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean granted(Context c) {
        return has(c, Manifest.permission.ACCESS_FINE_LOCATION) || has(c, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static boolean precise(Context c) {
        return has(c, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Autorisation "toujours" ; avant Android 10 elle n'existe pas et la position suffit. */
    static boolean background(Context c) {
        return granted(c) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || has(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    // ----- monter et descendre -----

    /** foreground : l'appelant est au premier plan et peut lancer le service sans l'autorisation
     *  "toujours". Sinon cette autorisation est exigee. */
    static boolean start(Context c, boolean foreground) {
        Context app = c.getApplicationContext();
        if (!wanted(app) || !granted(app)) return false;
        // A running service is not started again, so the background-permission check below only
        // gates fresh starts.
        if (running) return true;
        // Only a caller that is not in the foreground needs the "always" permission to launch the
        // service.
        if (!foreground && !background(app)) return false;
        // Any failure to start, such as a refused background start, is reported as false instead
        // of being thrown.
        try {
            ContextCompat.startForegroundService(app, new Intent(app, PositionService.class));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static void stop(Context c) {
        try {
            c.getApplicationContext().stopService(new Intent(c.getApplicationContext(), PositionService.class));
        } catch (Throwable ignored) {}
    }

    /** Applique un ordre. "voir" questionne le capteur tout de suite. */
    static void order(Context c, String order) {
        if (order == null) return;
        switch (order) {
            case "voir":
                if (!wanted(c)) return;
                // With no live instance, the request waits in boostAsked until onStartCommand
                // picks it up. It is cleared if the start fails, so a later start does not boost
                // when nobody asked.
                PositionService s = current;
                if (s != null) { s.main.post(s::quicken); }
                else { boostAsked = true; if (!start(c, false)) boostAsked = false; }
                break;
            case "marche":
                want(c, true);
                start(c, false);
                break;
            case "arret":
                want(c, false);
                stop(c);
                break;
        }
    }

    // ----- l'instance -----

    private final Handler main = new Handler(Looper.getMainLooper());
    private FusedLocationProviderClient fused;
    private ExecutorService net;

    private Location sentFix;
    private long sentAt;
    private boolean boost;
    private boolean sending;
    private boolean listening;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        current = this;
        fused = LocationServices.getFusedLocationProviderClient(this);
        net = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification n = notification();
            // This runs before every other check. A service launched through
            // startForegroundService must enter the foreground even when it stops straight after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(NOTIF_ID, n);
        } catch (Throwable e) {
            /* Le passage au premier plan a ete refuse. */
            end("refus", false);
            return START_NOT_STICKY;
        }
        /* Le partage n'est plus voulu ou plus autorise : on s'arrete. */
        if (!wanted(this)) { end("", false); return START_NOT_STICKY; }
        if (!granted(this)) { end("autorisation", false); return START_NOT_STICKY; }
        // Reaching this point means sharing is active again, so any earlier stop reason is
        // cleared.
        prefs(this).edit().remove(K_STOP).apply();
        // quicken() calls listen() itself, so a pending boost needs no separate listen.
        if (boostAsked) { boostAsked = false; quicken(); }
        else if (!listening) listen();
        // Sticky, so the system may recreate the service. The wanted and granted checks above then
        // run again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (current == this) current = null;
        // Drops the pending return to calm cadence and any queued result posts.
        main.removeCallbacksAndMessages(null);
        try { fused.removeLocationUpdates(callback); } catch (Throwable ignored) {}
        if (net != null) net.shutdown();
        super.onDestroy();
    }

    /** Arrete le service en laissant une raison ; unwant retire aussi le souhait de partage. */
    private void end(String reason, boolean unwant) {
        SharedPreferences.Editor e = prefs(this).edit();
        // Removing the key, rather than storing "", matches the empty default read by stopReason.
        if (reason.isEmpty()) e.remove(K_STOP); else e.putString(K_STOP, reason);
        if (unwant) e.putBoolean(K_WANT, false);
        e.apply();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Throwable ignored) {}
        stopSelf();
    }

    private void listen() {
        if (!granted(this)) { end("autorisation", false); return; }
        try {
            // With only coarse permission, balanced power priority is requested.
            LocationRequest req = new LocationRequest.Builder(
                    precise(this) ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                    boost ? BOOST_MS : CALM_MS)
                    .setMinUpdateIntervalMillis(boost ? GAP_BOOST_MS : CALM_MIN_MS)
                    .setWaitForAccurateLocation(false)
                    .build();
            // Requesting again with the same callback replaces the earlier request. This is how
            // boost and calm switch cadence.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper());
            listening = true;
        } catch (SecurityException e) {
            /* L'autorisation s'est retiree en cours de route : on n'insiste pas. */
            end("autorisation", false);
        } catch (Throwable ignored) {
        }
    }

    private void quicken() {
        boost = true;
        listen();
        // A repeated request drops the old timer, so the three minutes restart from the latest
        // request.
        main.removeCallbacks(calm);
        main.postDelayed(calm, BOOST_FOR_MS);
    }

    private final Runnable calm = () -> { boost = false; listen(); };

    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location loc = result == null ? null : result.getLastLocation();
            if (loc != null) offer(loc);
        }
    };

    private void offer(Location loc) {
        // Only one post is in flight at a time. Fixes that arrive meanwhile are dropped, not
        // queued.
        if (sending) return;
        long now = System.currentTimeMillis();
        // A fix without accuracy counts as 0 m. The threshold then falls back to the base
        // distance, and "acc":0 is sent.
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : 0f;
        if (sentFix != null) {
            if (now - sentAt < (boost ? GAP_BOOST_MS : GAP_MS)) return;
            /* Une mesure large ne doit pas effacer un vrai deplacement : on elargit donc un peu le seuil,
             * borne a 150 m, et l'on force quand meme un point au bout de trois minutes. */
            float needed = Math.max(boost ? MOVE_BOOST_M : MOVE_M, Math.min(acc, MOVE_MAX_M));
            // Example in calm mode with acc 90: needed = max(40, min(90, 150)) = 90 m. A fix 60 m
            // away, 2 min after the last send, is skipped. Once 3 min have passed, it is sent
            // whatever the distance. With acc 400, needed is 150.
            if (now - sentAt < BEAT_MS && sentFix.distanceTo(loc) < needed) return;
        }
        // The new fix is recorded before sending, so later checks measure against it. The old
        // values are kept so a failed post can roll back.
        final Location keptFix = sentFix;
        final long keptAt = sentAt;
        sentFix = loc;
        sentAt = now;
        sending = true;
        /* Le corps JSON s'ecrit a la main ; rien d'autre ne vient s'y glisser. */
        final String body = String.format(Locale.US, "{\"lat\":%.5f,\"lng\":%.5f,\"acc\":%d}",
                loc.getLatitude(), loc.getLongitude(), Math.round(acc));
        try {
            net.execute(() -> {
                int status = Serveur.post(this, "/api/position", body);
                // The result is handled on the main thread, where every other instance field is
                // touched, so no locking is needed.
                main.post(() -> sent(status, keptFix, keptAt));
            });
        } catch (Throwable ignored) {
            // A refused task clears sending; otherwise every later fix would be dropped.
            sending = false;
        }
    }

    private void sent(int status, Location keepFix, long keepAt) {
        sending = false;
        if (status == 200) {
            // The stored time is what sentAt(Context) reports.
            prefs(this).edit().putLong(K_SENT_AT, System.currentTimeMillis()).remove(K_STOP).apply();
        } else if (status == 409) {
            /* Partage coupe : on s'arrete et on ne le veut plus. */
            end("coupe", true);
        } else if (status == 401 || status == Serveur.SANS_SESSION) {
            // A post without session cookies is handled like a 401: the service stops and sharing
            // is no longer wanted.
            end("session", true);
        } else {
            /* Autre reponse : on revient a la mesure precedente pour retenter sur la suivante. */
            sentFix = keepFix;
            // For any other status, such as 500, the last delivered point is restored. The gap and
            // distance checks then run against it, and the next fix is retried.
            sentAt = keepAt;
        }
    }

    // ----- la notification -----

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once. Android keeps an existing channel's settings,
            // including changes made by the user.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Partage de position", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Affichée tant que ta position est partagée avec ta famille.");
                ch.setShowBadge(false);
                ch.enableVibration(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
        // FLAG_IMMUTABLE is mandatory for PendingIntents from Android 12.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(Serveur.page(this, "/carte")),
                this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(this, 20, open, flags);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_position)
                .setContentTitle("Ta position est partagée avec ta famille")
                .setContentText("Touche pour voir la carte ou régler le partage.")
                .setColor(ContextCompat.getColor(this, R.color.foyer_accent))
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(tap)
                .build();
    }
}
