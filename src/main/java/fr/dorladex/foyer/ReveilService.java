/*
 * Rings an alarm as a foreground service. onStartCommand posts a full-screen notification on a
 * silent channel, with stop and snooze actions sent back to ReveilReceiver. It then holds a
 * partial wake lock, loops the alarm sound, repeats a vibration and schedules a timeout. The
 * static field current lets the static stop() reach the running instance, and onDestroy releases
 * everything through silence() and broadcasts ACTION_FIN. If the system refuses foreground start,
 * notifyBackup posts a sounding notification instead. notifyMissed leaves a trace when a ring
 * times out or is replaced by a different alarm.
 */
package fr.dorladex.foyer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fait sonner un réveil au premier plan.
 *
 * Le service affiche une notification plein-écran, joue la sonnerie d'alarme du
 * téléphone en boucle et vibre, jusqu'à un arrêt, une reprise ou trois minutes
 * sans réponse. Le son utilise USAGE_ALARM.
 */
public class ReveilService extends Service {

    static final String CHANNEL = "reveil";
    /** Canal de secours : utilisé si le service de sonnerie n'a pas pu démarrer. */
    static final String CHANNEL_BACKUP = "reveil_secours";
    /**
     * Channel for the quieter trace left by unanswered alarms, kept apart from the ringing and
     * backup channels.
     */
    static final String CHANNEL_MISSED = "reveil_manque";
    static final int ACCENT = 0xFF4CC3E2;
    /**
     * Shared by startForeground and the cancel in stop(), so stop() can remove the ringing
     * notification even when no instance is running.
     */
    static final int NOTIF_ID = 4242;
    /**
     * 3 × 60 000 = 180 000 ms, the delay after which timeout() ends an unanswered ring.
     */
    static final long MAX_RING_MS = 3 * 60_000L;

    /**
     * Set in onStartCommand and cleared in onDestroy; volatile because the static stop() and
     * ringing() read it from callers outside the service instance.
     */
    private static volatile ReveilService current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock lock;
    /**
     * ringId is non-null only while a ring is in progress; onStartCommand uses it to spot an
     * overlapping alarm, and timeout() uses it to decide whether to leave a trace.
     */
    private String ringId, ringTitle;
    private long ringSince;

    static boolean ringing() { return current != null; }

    /**
     * stopSelf() leads to onDestroy, which silences the ring and also broadcasts the end.
     */
    static void stop(Context context) {
        ReveilService service = current;
        if (service != null) service.stopSelf();
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
        announceEnd(context);
    }

    /**
     * Indique à une page ouverte que la sonnerie s'est arrêtée.
     */
    static void announceEnd(Context context) {
        // setPackage keeps the broadcast inside this app, so only its own pages receive
        // ACTION_FIN.
        context.sendBroadcast(
                new Intent(Reveils.ACTION_FIN).setPackage(context.getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra falls back to "reveil", so later code and the snooze
        // action never get a null id.
        String id = intent != null && intent.getStringExtra("id") != null
                ? intent.getStringExtra("id") : "reveil";
        String title = intent != null && intent.getStringExtra("title") != null
                && !intent.getStringExtra("title").isEmpty()
                ? intent.getStringExtra("title") : "Réveil Foyer";

        // Un autre réveil arrive pendant qu'on sonne déjà : s'il est différent,
        // le précédent est noté manqué, puis la sonnerie repart pour le nouveau.
        if (ringId != null) {
            // The same id arriving again just restarts the ring without a missed trace; only a
            // different alarm marks the previous one as missed.
            if (!ringId.equals(id)) {
                notifyMissed(this, ringId, ringTitle, ringSince);
            }
            // silence() also removes the pending timeout, so the new ring gets its own full three
            // minutes, and it releases the old player before a new one is built.
            silence();
        }
        current = this;
        // ringSince is the time shown in the missed trace if this ring is later replaced or times
        // out.
        ringId = id; ringTitle = title; ringSince = System.currentTimeMillis();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Canal sans son : la sonnerie vient de ce service.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Réveils", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Sonnerie des rappels marqués Réveil");
            channel.setSound(null, null);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(this, ReveilActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("id", id)
                .putExtra("title", title);
        // Request codes 1, 2 and 3 keep the three PendingIntents distinct; FLAG_UPDATE_CURRENT
        // refreshes their id and title extras on every new ring.
        PendingIntent open = PendingIntent.getActivity(this, 1, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent stopped = PendingIntent.getBroadcast(this, 2,
                new Intent(this, ReveilReceiver.class).setAction(Reveils.ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The snooze action carries id and title, because ReveilReceiver needs them to arm the
        // "-snooze" alarm.
        PendingIntent snoozed = PendingIntent.getBroadcast(this, 3,
                new Intent(this, ReveilReceiver.class)
                        .setAction(Reveils.ACTION_SNOOZE)
                        .putExtra("id", id)
                        .putExtra("title", title),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelled, so it stays until stop() cancels NOTIF_ID or the service
        // leaves the foreground.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_foyer)
                .setColor(ACCENT)
                .setContentTitle(title)
                .setContentText("Réveil Foyer")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(open, true)
                .setContentIntent(open)
                .addAction(0, "Arrêter", stopped)
                .addAction(0, "Dans 10 min", snoozed)
                .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, notification);
        } catch (Exception refused) {
            // Le système refuse le premier plan : la notification de secours
            // sonne à la place du service.
            notifyBackup(this, id, title);
            // Clearing ringId means a later start on this instance won't report this failed ring
            // as missed.
            ringId = null;
            stopSelf();
            return START_NOT_STICKY;
        }

        // Garde le processeur éveillé pendant la sonnerie.
        lock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "foyer:reveil");
        lock.setReferenceCounted(false);
        // The four-minute limit is one minute longer than MAX_RING_MS, so the lock frees itself
        // even if silence() never runs. Because it is not reference-counted, a single release
        // frees it.
        lock.acquire(4 * 60 * 1000L);

        // Son : l'alarme si le système en a une, la sonnerie sinon.
        try {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, sound);
            player.setLooping(true);
            // prepare() is synchronous; any failure jumps to the catch, so the ring continues with
            // vibration and the notification only.
            player.prepare();
            player.start();
        } catch (Exception ringerBroken) {
            // La vibration et la notification prennent le relais.
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Delays and durations in ms: start at once, vibrate 700, pause 500, vibrate 700,
            // pause 1200. Repeat index 0 loops the whole 3100 ms cycle.
            long[] pattern = {0, 700, 500, 700, 1200};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            else vibrator.vibrate(pattern, 0);
        }

        // Arrêt automatique au bout de trois minutes.
        handler.postDelayed(this::timeout, MAX_RING_MS);
        // START_NOT_STICKY: if the system kills the service, it is not recreated to ring again.
        return START_NOT_STICKY;
    }

    /** Trois minutes sans réponse = trace laissée, pour que l'oubli se voie. */
    private void timeout() {
        // ringId is null once foreground start was refused, so that case leaves no missed trace.
        if (ringId != null) notifyMissed(this, ringId, ringTitle, ringSince);
        stopSelf();
    }

    private void silence() {
        // Removes only what this handler posted, here the pending timeout.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) vibrator.cancel();
        // The timed acquire may already have expired, so isHeld() is checked before releasing.
        if (lock != null && lock.isHeld()) lock.release();
        lock = null;
    }

    @Override
    public void onDestroy() {
        silence();
        ringId = null;
        // current is cleared only if it still points to this instance.
        if (current == this) current = null;
        // Prévient la page, quelle que soit la raison de l'arrêt du service.
        announceEnd(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** Ouvre directement la page des rappels, pas la page d'accueil. */
    private static PendingIntent openApp(Context context, String id) {
        // Request code 10 is shared by the missed and backup notifications; the page address from
        // Serveur.page becomes the intent data handed to MainActivity.
        return PendingIntent.getActivity(context, 10,
                new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Serveur.page(context, "/rappels")),
                                context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Dit qu'un réveil a sonné et que personne n'a répondu.
     */
    static void notifyMissed(Context context, String id, String title, long at) {
        // Every failure is swallowed, so leaving a trace can never break the timeout or the start
        // of a new ring.
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_MISSED, "Réveils manqués", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Trace laissée quand un réveil a sonné sans réponse");
                nm.createNotificationChannel(channel);
            }
            // Formats the planned minute in the device time zone; an alarm due at 07:30 local
            // shows as "… (07:30)".
            String quand = new SimpleDateFormat("HH:mm",
                    Locale.FRANCE).format(new Date(at));
            Notification n = new NotificationCompat.Builder(context, CHANNEL_MISSED)
                    .setSmallIcon(R.drawable.ic_stat_foyer)
                    .setColor(ACCENT)
                    .setContentTitle("Réveil manqué")
                    .setContentText(title + " (" + quand + ")")
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setWhen(at)
                    .setShowWhen(true)
                    .setAutoCancel(true)
                    .setContentIntent(openApp(context, id))
                    .build();
            // Hashing "manque:" plus the id gives one trace per alarm id: a second miss of the
            // same id replaces the first instead of stacking.
            nm.notify(("manque:" + id).hashCode(), n);
        } catch (Exception ignored) {
        }
    }

    /**
     * Notification qui sonne, utilisée SEULEMENT si la sonnerie forte n'a pas pu
     * démarrer : mieux vaut un réveil « normal » qu'aucun réveil du tout.
     */
    static void notifyBackup(Context context, String id, String title) {
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(NOTIFICATION_SERVICE);
            // Depuis Android 8, le son est fixé par le canal.
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the notification sound when no alarm sound is returned.
            if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_BACKUP, "Réveils (secours)", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Utilisé quand le téléphone empêche la sonnerie de démarrer");
                // A channel's sound is fixed when it is first created; later calls with the same
                // CHANNEL_BACKUP do not change it.
                channel.setSound(sound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(channel);
            }
            Notification n = new NotificationCompat.Builder(context, CHANNEL_BACKUP)
                    .setSmallIcon(R.drawable.ic_stat_foyer)
                    .setColor(ACCENT)
                    .setContentTitle(title)
                    .setContentText("Réveil Foyer. Autorise les alarmes exactes dans "
                            + "Réglages pour retrouver la sonnerie.")
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSound(sound)
                    .setAutoCancel(true)
                    .setContentIntent(openApp(context, id))
                    .build();
            // The "secours:" prefix keeps backup notification ids apart from the missed traces of
            // the same alarm.
            nm.notify(("secours:" + id).hashCode(), n);
        } catch (Exception ignored) {}
    }
}
