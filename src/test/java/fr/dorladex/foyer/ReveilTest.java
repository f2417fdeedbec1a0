/*
 * Robolectric tests for the alarm flow, end to end. Reveils.sync or a web app call through
 * Hote.appel sets alarms on the shadow AlarmManager. fire() delivers one alarm's broadcast and
 * returns the service start it caused, and ring() builds ReveilService from that intent. The tests
 * then inspect the foreground notification, the full-screen ReveilActivity reached through it, the
 * missed and backup notices, snoozes and push alarms. The shadow alarms, the time `now` and the
 * list of created services are shared by every test, and tearDown destroys each listed service so
 * none stays ringing into the next test.
 */
package fr.dorladex.foyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The alarm jobs: the web app's Reveil calls; an alarm rings, its screen and actions, and the push alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ReveilTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void setUp() {
        // Every test here starts with exact alarms allowed, so sync and test report exact as true;
        // ReveilsTest turns this off to reach the fallback path.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Read once per test, so each alarm is set relative to one instant; 60_000 puts it a
        // minute ahead, which keeps sync from dropping it as past.
        now = System.currentTimeMillis();
    }

    /** What AlarmManager does when the alarm is due: fires its broadcast. */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Sends the alarm's PendingIntent; idling the main looper lets the receiver run before the
        // started service is read.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next recorded service start, or null when the broadcast started none, which is
        // how a second delivery of the same alarm is shown to be refused.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** What Android does with a startForegroundService: creates the service and starts it. */
    private ServiceController<ReveilService> ring(Intent started) {
        // Fails here if the broadcast started some other service, before anything is built from
        // the intent.
        assertEquals(ReveilService.class.getName(), started.getComponent().getClassName());
        ServiceController<ReveilService> service = Robolectric.buildService(ReveilService.class, started).create();
        // Listed before startCommand, so tearDown still destroys the service if onStartCommand
        // throws.
        services.add(service);
        // Flags 0 and start id 1 stand for a first start; a later alarm on the same service uses
        // start id 2.
        return service.startCommand(0, 1);
    }

    /**
     * Filled by ring and by tests that build the service themselves; a test that destroys one
     * itself must remove it first, or tearDown destroys it twice.
     */
    private final List<ServiceController<ReveilService>> services = new ArrayList<>();

    /** The services a test left ringing end, as Android ends them once stopped. */
    @After
    public void tearDown() {
        for (ServiceController<ReveilService> service : services) service.destroy();
    }

    /**
     * One alarm a minute ahead, then the earliest scheduled alarm is fired and rung, which is that
     * alarm as long as nothing else was set first.
     */
    private ServiceController<ReveilService> ringSynced(String id, String title) throws Exception {
        Reveils.sync(app, new JSONArray().put(Hote.reveil(id, now + 60_000, title)));
        return ring(fire(alarms.peekNextScheduledAlarm()));
    }

    /**
     * Returns the first active notification on that channel, or null when none is shown, so
     * assertNull checks that nothing was posted there.
     */
    private Notification posted(String channel) {
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (channel.equals(sbn.getNotification().getChannelId())) return sbn.getNotification();
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the given string; contentEquals compares
     * styled text by its characters. Returns null when nothing matches, and the callers then fail
     * with a null pointer on performClick.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ActivityController<ReveilActivity> screen(Notification ringing) {
        // The intent saved inside the full-screen PendingIntent is the one Android would use to
        // show the ringing screen over the lock screen.
        Intent full = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        // setup drives the activity through create, start and resume, so its views exist when find
        // walks the decor view.
        return Robolectric.buildActivity(ReveilActivity.class, full).setup();
    }

    @Test
    public void firedAlarmIsClaimedOnceAndRingsInTheForegroundUntilItTimesOut() throws Exception {
        Reveils.sync(app, new JSONArray().put(Hote.reveil("a", now + 60_000, "Lever")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent started = fire(alarm);
        // Delivers the same alarm a second time; since no new service start is recorded, it was
        // claimed only once.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ReveilService service = ring(started).get();
        assertTrue(ReveilService.ringing());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(ReveilService.CHANNEL, n.getChannelId());
        assertEquals(R.drawable.ic_stat_foyer, n.getSmallIcon().getResId());
        assertEquals("Lever", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ReveilActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Arrêter", n.actions[0].title);
        assertEquals("Dans 10 min", n.actions[1].title);

        // Advances the main looper by the full ring limit, which ends the ringing by itself and
        // turns it into a missed notice whose text starts with the title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReveilService.MAX_RING_MS));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(posted(ReveilService.CHANNEL_MISSED).extras.getString(Notification.EXTRA_TEXT).startsWith("Lever ("));
    }

    @Test
    public void secondAlarmMarksTheRingingOneMissed() throws Exception {
        ServiceController<ReveilService> service = ringSynced("a", "Lever");
        assertNull(posted(ReveilService.CHANNEL_MISSED));
        service.withIntent(new Intent(app, ReveilService.class).putExtra("id", "b").putExtra("title", "Sport"))
                .startCommand(0, 2);
        assertTrue(posted(ReveilService.CHANNEL_MISSED).extras.getString(Notification.EXTRA_TEXT).startsWith("Lever"));
        assertEquals("Sport", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void refusedForegroundLeavesTheBackupNotice() {
        ServiceController<ReveilService> service = Robolectric.buildService(ReveilService.class,
                new Intent(app, ReveilService.class).putExtra("id", "a").putExtra("title", "Lever")).create();
        services.add(service);
        // Makes startForeground throw, as Android does when it refuses a foreground start; the
        // service must still post the title on the backup channel and stop.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("refused"));
        service.startCommand(0, 1);
        assertEquals("Lever", posted(ReveilService.CHANNEL_BACKUP).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopOnTheScreenStopsTheRingingAndCloses() throws Exception {
        ServiceController<ReveilService> service = ringSynced("a", "Lever");
        ActivityController<ReveilActivity> screen = screen(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(find(screen.get().getWindow().getDecorView(), "Lever") != null);
        // The screen's button reads Arrêter, the same label as the notification's first action.
        find(screen.get().getWindow().getDecorView(), "Arrêter").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void snoozeOnTheScreenRingsAgainInTenMinutesOnce() throws Exception {
        ServiceController<ReveilService> service = ringSynced("a", "Lever");
        ActivityController<ReveilActivity> screen = screen(shadowOf(service.get()).getLastForegroundNotification());
        long before = System.currentTimeMillis();
        // The screen spells out Dans 10 minutes, while the notification action reads Dans 10 min.
        find(screen.get().getWindow().getDecorView(), "Dans 10 minutes").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(screen.get().isFinishing());

        ShadowAlarmManager.ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
        // before is taken ahead of the click, so the snooze must fall at least SNOOZE_MS after it.
        assertTrue(snooze.getTriggerAtMs() >= before + Reveils.SNOOZE_MS);
        assertEquals("a-snooze", Hote.snoozes().getJSONObject(0).getString("id"));
        // Firing the snooze starts the service with the snooze id, and the stored snooze is
        // removed on that delivery, leaving the list empty.
        assertEquals("a-snooze", fire(snooze).getStringExtra("id"));
        assertEquals(0, Hote.snoozes().length());
    }

    @Test
    public void screenClosesWhenTheRingingEndsElsewhereAndIsReusedByTheNextAlarm() throws Exception {
        ServiceController<ReveilService> service = ringSynced("a", "Lever");
        ActivityController<ReveilActivity> screen = screen(shadowOf(service.get()).getLastForegroundNotification());
        // A new alarm reaches the open screen as a new intent: the same activity shows Sport and
        // stays open.
        screen.newIntent(new Intent(app, ReveilActivity.class).putExtra("id", "b").putExtra("title", "Sport"));
        assertTrue(find(screen.get().getWindow().getDecorView(), "Sport") != null);
        assertFalse(screen.get().isFinishing());
        // Removed first so tearDown doesn't destroy it again; destroying it stands for the ringing
        // ending somewhere else, which must close the screen.
        services.remove(service);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void stopFromTheWebAppStopsTheRingingAndCancelsSnoozesAndTheTestAlarm() throws Exception {
        MainActivity main = Hote.lance().get();
        ServiceController<ReveilService> service = ringSynced("a", "Lever");
        // Adds a snooze for another alarm and then a test alarm, so the stop has two scheduled
        // alarms to cancel as well as the ringing.
        Reveils.snooze(app, "b", "Sport");
        Hote.appel(main, "Reveil", "test", null);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // wasRinging is true because service a was still ringing when stop arrived.
        assertTrue(Hote.appel(main, "Reveil", "stop", null).getJSONObject("data").getBoolean("wasRinging"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Sends a push whose data is given as key, value pairs, and returns the service start it
     * caused, or null.
     */
    private Intent push(String id, String title, long at) throws Exception {
        Hote.push("foyer", "reveil", "id", id, "title", title, "at", String.valueOf(at));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void pushAlarmRingsOnceAndNotWhenTooOld() throws Exception {
        // An id starting with signe- is claimed on the id itself, not on the title and minute.
        Intent started = push("signe-1", "Pilule", now);
        assertEquals("signe-1", started.getStringExtra("id"));
        ring(started);
        assertTrue(ReveilService.ringing());
        // The same signed id pushed again starts nothing.
        assertNull(push("signe-1", "Pilule", now));
        // An alarm 25 minutes past its time is not rung at all.
        assertNull(push("signe-2", "Vieux", now - 25 * 60_000L));
    }

    @Test
    public void syncReplacesTheScheduledAlarmsAndDropsPastOrIdLessOnes() throws Exception {
        MainActivity activity = Hote.lance().get();
        // Four items: two valid, one with an empty id and one a second in the past; only the first
        // two may be scheduled.
        JSONArray items = new JSONArray().put(Hote.reveil("a", now + 3_600_000, "Lever"))
                .put(Hote.reveil("b", now + 7_200_000, "Sport")).put(Hote.reveil("", now + 3_600_000, "Sans id"))
                .put(Hote.reveil("vieux", now - 1_000, "Passé"));
        JSONObject data = Hote.appel(activity, "Reveil", "sync", new JSONObject().put("items", items))
                .getJSONObject("data");
        assertEquals(2, data.getInt("scheduled"));
        assertTrue(data.getBoolean("exact"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // An AlarmClockInfo shows the alarm was set as an alarm clock, which needs exact alarms.
        assertNotNull(alarms.getScheduledAlarms().get(0).getAlarmClockInfo());

        items = new JSONArray().put(Hote.reveil("c", now + 9_000_000, "Sieste"));
        // A second sync replaces the first, so only c is left, at its own trigger time.
        Hote.appel(activity, "Reveil", "sync", new JSONObject().put("items", items));
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(now + 9_000_000, left.get(0).getTriggerAtMs());
    }

    @Test
    public void checkReportsTheAlarmReadiness() throws Exception {
        MainActivity activity = Hote.lance().get();
        Reveils.sync(app, new JSONArray().put(Hote.reveil("a", System.currentTimeMillis() + 60_000, "A")));
        // Notifications switched off and battery optimizations ignored, so check must report
        // notifications false and battery true.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("fr.dorladex.foyer", true);
        JSONObject data = Hote.appel(activity, "Reveil", "check", null).getJSONObject("data");
        assertTrue(data.getBoolean("exact"));
        assertFalse(data.getBoolean("fullScreen"));
        assertFalse(data.getBoolean("notifications"));
        assertTrue(data.getBoolean("battery"));
        // count is the one alarm synced above; ringing is false because no service was started in
        // this test.
        assertEquals(1, data.getInt("count"));
        assertFalse(data.getBoolean("ringing"));
    }

    @Test
    public void openSettingsOpensTheFirstMissingPermissionsScreen() throws Exception {
        MainActivity activity = Hote.lance().get();
        // With checkActivities on, startActivity fails for any intent nothing resolves; the
        // notification settings screen is made resolvable through Hote.repond.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Hote.repond(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Notifications being off makes them the first missing item, so that screen is opened, for
        // this app's package.
        JSONObject data = Hote.appel(activity, "Reveil", "openSettings", null).getJSONObject("data");
        assertEquals("notifications", data.getString("opened"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("fr.dorladex.foyer", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openSettingsFallsBackToTheAppPageThenSettingsThenRejects() throws Exception {
        MainActivity activity = Hote.lance().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSONObject options = new JSONObject().put("kind", "alarms");
        // Nothing resolves yet, so every fallback fails and the call reports success false.
        JSONObject none = Hote.appel(activity, "Reveil", "openSettings", options);
        assertFalse(none.getBoolean("success"));
        Hote.repond(new Intent(Settings.ACTION_SETTINGS));
        // Once the general settings screen resolves, it is opened.
        assertEquals("settings", Hote.appel(activity, "Reveil", "openSettings", options)
                .getJSONObject("data").getString("opened"));
        Hote.repond(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:fr.dorladex.foyer")));
        // With the app details page also resolvable it is chosen instead, so the app page comes
        // ahead of general settings.
        assertEquals("app", Hote.appel(activity, "Reveil", "openSettings", options)
                .getJSONObject("data").getString("opened"));
    }

    @Test
    public void testAlarmIsScheduledThatManySecondsAhead() throws Exception {
        MainActivity activity = Hote.lance().get();
        long before = System.currentTimeMillis();
        JSONObject data = Hote.appel(activity, "Reveil", "test", new JSONObject().put("seconds", 30))
                .getJSONObject("data");
        long after = System.currentTimeMillis();
        assertTrue(data.getBoolean("exact"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger must land 30 s after some moment between before and after, the span in which
        // the call ran.
        assertTrue(alarm.getTriggerAtMs() >= before + 30_000 && alarm.getTriggerAtMs() <= after + 30_000);
        assertEquals(Reveils.TEST_ID, shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
    }
}
