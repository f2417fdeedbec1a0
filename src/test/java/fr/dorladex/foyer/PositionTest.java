/*
 * Tests the Position plugin and PositionService against the server that Hote.serveur starts, with
 * Robolectric's location manager supplying locations. started() replays Android's start of the
 * foreground service by building it from the intent the app sent, and every controller is kept in
 * services so tearDown can destroy it. fix() feeds a GPS location and waits on the service's
 * private sending flag until the post is answered. sentSecondsAgo rewinds the private sentAt
 * field, so the timing rules can be tested without waiting. Position orders arrive through
 * Hote.push, the way FCM delivers them.
 */
package fr.dorladex.foyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

import serveur.ServeurFoyer;

/** Position permissions and state, sharing, and the push orders. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The location manager's shadow both delivers simulated locations and records the requests the
     * service makes, which interval() reads.
     */
    private final ShadowLocationManager gps =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Every service built here is destroyed in tearDown; a test that destroys one itself removes
     * it from the list first so it is not destroyed twice.
     */
    private final List<ServiceController<PositionService>> services = new ArrayList<>();
    private ServeurFoyer serveur;
    private PositionService service;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test; Hote.serveur also sets d1's cookies and the JVM-wide
        // trust.
        serveur = Hote.serveur();
    }

    @After
    public void tearDown() {
        for (ServiceController<PositionService> s : services) s.destroy();
        serveur.stop();
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** What Android does with the app's startForegroundService: creates the service and starts it. */
    private PositionService started() {
        // getNextStartedService consumes the intent, so each call reads the next start, and the
        // assertion fails if the app started something else.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PositionService.class.getName(), intent.getComponent().getClassName());
        ServiceController<PositionService> s = Robolectric.buildService(PositionService.class, intent).create();
        services.add(s);
        // Flags 0 and start id 1, as for a first start; service is updated so that fix and
        // sentSecondsAgo act on the newest instance.
        return service = s.startCommand(0, 1).get();
    }

    /** Sharing wished and allowed, its service started from the foreground as regler does. */
    private void sharing() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        PositionService.want(app, true);
        // start must accept, since sharing is both wished and allowed.
        assertTrue(PositionService.start(app, true));
        started();
    }

    private static Field field(String name) throws Exception {
        // Reflection reaches private state, so renaming sentAt or sending in PositionService
        // breaks these tests at run time, not at compile time.
        Field f = PositionService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The last send was that many seconds ago. */
    private void sentSecondsAgo(long seconds) throws Exception {
        // Written in wall-clock milliseconds: 20 seconds puts the last send 20 000 ms before now.
        field("sentAt").setLong(service, System.currentTimeMillis() - seconds * 1000);
    }

    /** Gives the host a GPS fix; true when the service posted it, once the post is answered. */
    private boolean fix(double lat, double lng, float acc) throws Exception {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(acc);
        loc.setTime(System.currentTimeMillis());
        // Running 30 s of looper time first lets delayed work run; the elapsed-realtime stamp is
        // taken afterwards, so the location is fresh when it is given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
        // Read right after delivery: true means the service started a post for this location.
        boolean posted = field("sending").getBoolean(service);
        // Then waits up to about ten seconds for the post to be answered, so the server's records
        // and the service's state are settled before the caller checks them.
        for (int i = 0; i < 1000 && field("sending").getBoolean(service); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return posted;
    }

    private long interval() {
        List<android.location.LocationRequest> asked = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
        // The newest GPS request carries the current pace, since each change of pace is expected
        // to add a request.
        return asked.get(asked.size() - 1).getIntervalMillis();
    }

    @Test
    public void stateAndPermissionsAskedOneAfterTheOther() throws Exception {
        MainActivity main = Hote.lance().get();
        JSONObject etat = Hote.appel(main, "Position", "etat", null).getJSONObject("data");
        assertFalse(etat.getBoolean("position"));
        assertFalse(etat.getBoolean("voulu"));
        assertTrue(etat.getBoolean("notifs"));

        // Even with fond true, the first request covers only fine and coarse location; background
        // location has to be asked for separately, after those are granted.
        String id = Hote.ecoute(main, "Position", "demander", new JSONObject().put("fond", true));
        ShadowActivity.PermissionsRequest asked = Hote.asked(main, null);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        grant(asked.requestedPermissions);
        // 0 is PERMISSION_GRANTED for both permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        etat = Hote.attend(main, id, 0).getJSONObject("data");
        assertTrue(etat.getBoolean("position"));
        assertTrue(etat.getBoolean("precise"));
        // fond is still false because background location has not been asked for yet.
        assertFalse(etat.getBoolean("fond"));

        Hote.ecoute(main, "Position", "demander", new JSONObject().put("fond", true));
        // Passing the previous request makes asked wait for a new one, which holds background
        // location alone.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                Arrays.asList(Hote.asked(main, asked).requestedPermissions));

        assertTrue(Hote.appel(main, "Position", "reglages", null).getBoolean("success"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:fr.dorladex.foyer", opened.getDataString());
    }

    @Test
    public void sharingRunsInTheForegroundAndPostsFixesUntilTurnedOff() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Hote.lance().get();
        JSONObject etat = Hote.appel(main, "Position", "regler", new JSONObject().put("actif", true))
                .getJSONObject("data");
        assertTrue(etat.getBoolean("actif"));
        assertTrue(etat.getBoolean("voulu"));

        started();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("position", n.getChannelId());
        assertEquals(R.drawable.ic_stat_position, n.getSmallIcon().getResId());
        assertEquals(0xFF4CC3E2, n.color);
        assertEquals("https://localhost:8443/carte", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // 30 000 ms is the normal pace while sharing.
        assertEquals(30_000, interval());

        assertTrue(fix(48.85661, 2.35222, 12.4f));
        // Latitude and longitude go out as given, and the accuracy as a whole number: 12.4 is sent
        // as 12.
        assertEquals("{\"lat\":48.85661,\"lng\":2.35222,\"acc\":12}", serveur.accepted().get(0).body);
        // envoi holds the time of the last successful send, so it is positive after one post.
        assertTrue(Hote.appel(main, "Position", "etat", null).getJSONObject("data").getLong("envoi") > 0);

        etat = Hote.appel(main, "Position", "regler", new JSONObject().put("actif", false)).getJSONObject("data");
        assertFalse(etat.getBoolean("actif"));
        assertFalse(etat.getBoolean("voulu"));
        // Turning sharing off stops the service through stopService.
        assertEquals(PositionService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void cutSharingOrALostSessionStopsTheServiceAndTheWish() throws Exception {
        // d2 is the device the server treats as cut, giving "coupe"; d9 is unknown to it, giving
        // "session". Both stop the service, clear the wish and save the reason.
        String[][] cases = {{"d2", "coupe"}, {"d9", "session"}};
        for (String[] c : cases) {
            Hote.cookies("s1", c[0]);
            sharing();
            // fix returns true because a post was made; the refusal comes back in its answer.
            assertTrue(fix(48.85661, 2.35222, 12));
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(c[1], PositionService.stopReason(app));
            assertFalse(PositionService.wanted(app));
            // Removed from the list before it is destroyed, so tearDown does not destroy it again.
            services.remove(services.size() - 1).destroy();
        }
    }

    @Test
    public void anotherAnswerKeepsTheLastSentFixSoTheNextIsRetried() throws Exception {
        sharing();
        // With the server down the post fails, yet fix still returns true because a post was
        // attempted.
        serveur.stop();
        assertTrue(fix(48.85661, 2.35222, 12));
        // The restarted server is stored in the field so tearDown stops this one.
        serveur = Hote.serveur();
        // The same coordinates are posted again because the failed post did not replace the last
        // sent location; this is the only post that reaches the server.
        assertTrue(fix(48.85661, 2.35222, 12));
        assertEquals(1, serveur.accepted().size());
        // A failed request alone does not stop the service.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void offerWaitsForTheGapAndAMoveWidenedByTheAccuracyOrTheBeat() throws Exception {
        sharing();
        // The first location is always sent.
        assertTrue(fix(48.85000, 2.35000, 10));
        // 0.01° north is about 1.1 km, yet it is held back because it comes within 15 s of the
        // last send.
        assertFalse("within the 15 s gap", fix(48.86000, 2.35000, 10));
        sentSecondsAgo(20);
        // One degree of latitude is about 111 km, so 0.00054° is about 60 m; accuracy 90 requires
        // a 90 m move, so nothing is sent.
        assertFalse("60 m, under the 90 m that acc 90 asks", fix(48.85054, 2.35000, 90));
        // 0.0009° is about 100 m, which clears the 90 m needed.
        assertTrue("100 m", fix(48.85090, 2.35000, 90));
        sentSecondsAgo(20);
        // 0.0004° is about 45 m; accuracy 400 would ask for 400 m, but the requirement is capped
        // at 150 m, and 45 m is still under it.
        assertFalse("45 m, under the 150 m cap that acc 400 asks", fix(48.85130, 2.35000, 400));
        sentSecondsAgo(181);
        // This location has not moved from the last one sent, but more than three minutes have
        // passed, so it is sent anyway.
        assertTrue("the 3-minute beat", fix(48.85090, 2.35000, 10));
        // Three posts: the first location, the 100 m move and the three-minute beat.
        assertEquals(3, serveur.accepted().size());
    }

    @Test
    public void pushOrdersTurnSharingOnBoostItAndTurnItOff() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Order "marche" sets the wish and starts the service, given that fine and background
        // location are granted.
        Hote.push("foyer", "position", "ordre", "marche");
        assertTrue(PositionService.wanted(app));
        started();
        assertEquals(30_000, interval());

        Hote.push("foyer", "position", "ordre", "voir");
        // "voir" raises the pace to one location every 5 000 ms.
        assertEquals(5_000, interval());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // After three minutes of looper time the boost ends and the pace returns to 30 000 ms.
        assertEquals(30_000, interval());

        Hote.push("foyer", "position", "ordre", "arret");
        assertFalse(PositionService.wanted(app));
        assertEquals(PositionService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Index 0 is the only service this test has built so far.
        services.remove(0).destroy();

        // "voir" before the service runs boosts its start.
        PositionService.want(app, true);
        // With sharing wished but no service running, "voir" is expected to make the next start
        // use the boosted pace.
        Hote.push("foyer", "position", "ordre", "voir");
        started();
        assertEquals(5_000, interval());
    }
}
