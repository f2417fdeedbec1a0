package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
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

/** Jobs 8, 9 and 17: an alarm rings, its screen and actions, and the push alarm. */
@RunWith(RobolectricTestRunner.class)
public class SonnerieTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        now = System.currentTimeMillis();
    }

    /** What AlarmManager does when the alarm is due: fires its broadcast. */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** What Android does with a startForegroundService: creates the service and starts it. */
    private ServiceController<ReveilService> ring(Intent started) {
        assertEquals(ReveilService.class.getName(), started.getComponent().getClassName());
        return keep(Robolectric.buildService(ReveilService.class, started).create().startCommand(0, 1));
    }

    private final List<ServiceController<ReveilService>> services = new ArrayList<>();

    private ServiceController<ReveilService> keep(ServiceController<ReveilService> service) {
        services.add(service);
        return service;
    }

    /** The services a test left ringing end, as Android ends them once stopped. */
    @After
    public void tearDown() {
        for (ServiceController<ReveilService> service : services) service.destroy();
    }

    private ServiceController<ReveilService> ringSynced(String id, String title) throws Exception {
        Reveils.sync(app, new JSONArray().put(Hote.reveil(id, now + 60_000, title)));
        return ring(fire(alarms.peekNextScheduledAlarm()));
    }

    private Notification posted(String channel) {
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (channel.equals(sbn.getNotification().getChannelId())) return sbn.getNotification();
        }
        return null;
    }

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
        Intent full = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(ReveilActivity.class, full).setup();
    }

    @Test
    public void firedAlarmIsClaimedOnceAndRingsInTheForegroundUntilItTimesOut() throws Exception {
        Reveils.sync(app, new JSONArray().put(Hote.reveil("a", now + 60_000, "Lever")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent started = fire(alarm);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ReveilService service = ring(started).get();
        assertTrue(ReveilService.ringing());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(ReveilService.NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ReveilService.CHANNEL, n.getChannelId());
        assertEquals(R.drawable.ic_stat_foyer, n.getSmallIcon().getResId());
        assertEquals("Lever", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ReveilActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Arrêter", n.actions[0].title);
        assertEquals("Dans 10 min", n.actions[1].title);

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
        ServiceController<ReveilService> service = keep(Robolectric.buildService(ReveilService.class,
                new Intent(app, ReveilService.class).putExtra("id", "a").putExtra("title", "Lever")).create());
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
        find(screen.get().getWindow().getDecorView(), "Dans 10 minutes").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(screen.get().isFinishing());

        ShadowAlarmManager.ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
        assertTrue(snooze.getTriggerAtMs() >= before + Reveils.SNOOZE_MS);
        assertEquals("a-snooze", new JSONArray(app.getSharedPreferences(Reveils.PREFS, Context.MODE_PRIVATE)
                .getString(Reveils.KEY_SNOOZE, "[]")).getJSONObject(0).getString("id"));
        assertEquals("a-snooze", fire(snooze).getStringExtra("id"));
        assertEquals("[]", app.getSharedPreferences(Reveils.PREFS, Context.MODE_PRIVATE)
                .getString(Reveils.KEY_SNOOZE, "[]"));
    }

    @Test
    public void screenClosesWhenTheRingingEndsElsewhereAndIsReusedByTheNextAlarm() throws Exception {
        ServiceController<ReveilService> service = ringSynced("a", "Lever");
        ActivityController<ReveilActivity> screen = screen(shadowOf(service.get()).getLastForegroundNotification());
        screen.newIntent(new Intent(app, ReveilActivity.class).putExtra("id", "b").putExtra("title", "Sport"));
        assertTrue(find(screen.get().getWindow().getDecorView(), "Sport") != null);
        assertFalse(screen.get().isFinishing());
        services.remove(service);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void stopFromTheWebAppStopsTheRingingAndCancelsSnoozesAndTheTestAlarm() throws Exception {
        MainActivity main = Hote.lance().get();
        ServiceController<ReveilService> service = ringSynced("a", "Lever");
        Reveils.snooze(app, "b", "Sport");
        Hote.appel(main, "Reveil", "test", null);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(Hote.appel(main, "Reveil", "stop", null).getJSONObject("data").getBoolean("wasRinging"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private Intent push(String id, String title, long at) throws Exception {
        Hote.push("foyer", "reveil", "id", id, "title", title, "at", String.valueOf(at));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void pushAlarmRingsOnceAndNotWhenTooOld() throws Exception {
        Intent started = push("signe-1", "Pilule", now);
        assertEquals("signe-1", started.getStringExtra("id"));
        ring(started);
        assertTrue(ReveilService.ringing());
        assertNull(push("signe-1", "Pilule", now));
        assertNull(push("signe-2", "Vieux", now - 25 * 60_000L));
    }
}
