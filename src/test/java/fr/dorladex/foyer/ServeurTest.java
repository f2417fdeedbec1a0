/*
 * Robolectric tests of read receipts and of Serveur. Each test starts a local ServeurFoyer through
 * Hote.serveur and reads the calls it accepted. A message push sends received, and notified once a
 * message notification is seen on an unlocked phone, either at once or at the next unlock within
 * twelve hours. Serveur keeps its config in a static cache, so tearDown stops the server and
 * clears that cache, keeping the config read by one test out of the next.
 */
package fr.dorladex.foyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import serveur.ServeurFoyer;

/**
 * Read receipts from an FCM message push to Sonnette and from the next unlock, and the rules of Serveur
 * that they and the position posts rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServeurTest {

    private ServeurFoyer serveur;
    private final Context app = RuntimeEnvironment.getApplication();
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

    @Before
    public void setUp() throws Exception {
        serveur = Hote.serveur();
    }

    @After
    public void tearDown() throws Exception {
        serveur.stop();
        oublie();
    }

    /**
     * Sets Serveur's private static cached to null, so the next config call reads the assets
     * again.
     */
    private static void oublie() throws Exception {
        Field cached = Serveur.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private void unlock() throws Exception {
        // The keyguard is unlocked first, as USER_PRESENT arrives on a real phone only after an
        // unlock.
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Accuse posts from its own thread, which reads the WebView's identity on the main looper.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("foyer-accuse"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void messageShown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification on the messages channel, with id 7, is what marks the message as shown.
        nm.notify(7, new Notification.Builder(app, Canaux.id("messages")).setSmallIcon(R.drawable.ic_stat_foyer)
                .setContentTitle("Maman").build());
    }

    /** The receipts the server accepted, each with the WebView's identity. */
    private List<String> etats() {
        List<String> out = new ArrayList<>();
        for (ServeurFoyer.Appel a : serveur.accepted()) {
            assertEquals("/api/messages/accuse", a.path);
            // Each receipt carries the two session cookies and the package as the requested-with
            // value.
            assertEquals("s1 d1 fr.dorladex.foyer", a.session + " " + a.device + " " + a.requestedWith);
            assertTrue(a.userAgent, a.userAgent.endsWith(" FoyerApp"));
            out.add(a.body);
        }
        return out;
    }

    @Test
    public void messageSeenAtOnceSendsReceivedThenNotified() throws Exception {
        messageShown();
        // The phone is unlocked by default and the message is already shown, so received and
        // notified go out in that order.
        Hote.push("kind", "message", "google.message_id", "m1");
        assertEquals(List.of("{\"etat\":\"recu\"}", "{\"etat\":\"notif\"}"), etats());
    }

    @Test
    public void lockedPhoneSendsNotifiedOnceAtTheNextUnlock() throws Exception {
        shadowOf(keyguard).setKeyguardLocked(true);
        Hote.push("kind", "message", "google.message_id", "m1");
        assertEquals(List.of("{\"etat\":\"recu\"}"), etats());
        messageShown();
        unlock();
        // Unlocking twice still yields a single notified receipt.
        unlock();
        assertEquals(List.of("{\"etat\":\"recu\"}", "{\"etat\":\"notif\"}"), etats());
    }

    @Test
    public void unlockAfterTwelveHoursSendsNothing() throws Exception {
        shadowOf(keyguard).setKeyguardLocked(true);
        Hote.push("kind", "message", "google.message_id", "m1");
        messageShown();
        // The wait began 13 hours ago (Accuse reads the wall clock, which Robolectric leaves running).
        app.getSharedPreferences("foyer_accuse", Context.MODE_PRIVATE).edit()
                .putLong("attente", System.currentTimeMillis() - Duration.ofHours(13).toMillis()).commit();
        unlock();
        assertEquals(List.of("{\"etat\":\"recu\"}"), etats());
    }

    @Test
    public void withoutBothSessionCookiesNothingIsSent() {
        CookieManager.getInstance().removeAllCookies(null);
        // Only one of the two session cookies is set, so post returns SANS_SESSION without
        // contacting the server.
        CookieManager.getInstance().setCookie("https://localhost:8443", "home_session=s1");
        assertEquals(Serveur.SANS_SESSION, Serveur.post(app, "/api/messages/accuse", "{\"etat\":\"recu\"}"));
        assertTrue(serveur.accepted().isEmpty());
    }

    @Test
    public void theServersStatusIsPassedThroughAndNoServerIsInjoignable() {
        // The server rejects this etat, and its 400 comes back as post's result.
        assertEquals(400, Serveur.post(app, "/api/messages/accuse", "{\"etat\":\"lu\"}"));
        serveur.stop();
        // With the server stopped the connection fails, and post returns INJOIGNABLE.
        assertEquals(Serveur.INJOIGNABLE, Serveur.post(app, "/api/messages/accuse", "{\"etat\":\"recu\"}"));
    }

    @Test
    public void configComesFromTheAssetAndOnlyHttpsReplacesTheFallback() throws Exception {
        oublie();
        assertArrayEquals(new String[] {"https://localhost:8443", "FoyerApp"}, Serveur.config(app));
        // page joins the configured base URL and the path.
        assertEquals("https://localhost:8443/carte", Serveur.page(app, "/carte"));

        oublie();
        File apk = new File("target/tmp/http-config.apk");
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // A one-entry APK whose config asks for a plain-HTTP URL and another user agent
            // suffix.
            zip.putNextEntry(new ZipEntry("assets/capacitor.config.json"));
            zip.write("{\"server\":{\"url\":\"http://localhost:8080\"},\"appendUserAgent\":\"Autre\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        // The no-argument constructor and addAssetPath are reached by reflection, so the wrapper
        // context can read assets from that APK.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        Context http = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        };
        // The HTTP URL is refused and the fallback URL kept, while the user agent suffix from the
        // asset is still taken.
        assertArrayEquals(new String[] {"https://serveur.example", "Autre"}, Serveur.config(http));
    }
}
