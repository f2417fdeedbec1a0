package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import serveur.ServeurFoyer;

/** Job 19: read receipts, from an FCM message push to Sonnette and from the next unlock. */
@RunWith(RobolectricTestRunner.class)
public class AccuseTest {

    private ServeurFoyer serveur;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        serveur = Hote.serveur();
    }

    @After
    public void tearDown() {
        serveur.stop();
    }

    private void push() throws Exception {
        Hote.push("kind", "message", "google.message_id", "m1");
    }

    private void unlock() throws Exception {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
    }

    private void messageShown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification.Builder(app, Canaux.id("messages")).setSmallIcon(R.drawable.ic_stat_foyer)
                .setContentTitle("Maman").build());
    }

    private List<String> etats() {
        List<String> out = new ArrayList<>();
        for (ServeurFoyer.Appel a : serveur.accepted()) {
            assertEquals("/api/messages/accuse", a.path);
            assertEquals("d1", a.device);
            out.add(a.body);
        }
        return out;
    }

    @Test
    public void messageSeenAtOnceSendsReceivedThenNotified() throws Exception {
        messageShown();
        push();
        assertEquals(List.of("{\"etat\":\"recu\"}", "{\"etat\":\"notif\"}"), etats());
    }

    @Test
    public void lockedPhoneSendsNotifiedOnceAtTheNextUnlock() throws Exception {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        push();
        assertEquals(List.of("{\"etat\":\"recu\"}"), etats());
        messageShown();
        unlock();
        unlock();
        assertEquals(List.of("{\"etat\":\"recu\"}", "{\"etat\":\"notif\"}"), etats());
    }

    @Test
    public void unlockAfterTwelveHoursSendsNothing() throws Exception {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        push();
        messageShown();
        // The wait began 13 hours ago (Accuse reads the wall clock, which Robolectric leaves running).
        app.getSharedPreferences("foyer_accuse", Context.MODE_PRIVATE).edit()
                .putLong("attente", System.currentTimeMillis() - Duration.ofHours(13).toMillis()).commit();
        unlock();
        assertEquals(List.of("{\"etat\":\"recu\"}"), etats());
    }
}
