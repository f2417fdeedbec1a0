package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Jobs 5, 6 and 7: the web app's Reveil calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ReveilPluginTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity = Hote.lance().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void syncReplacesTheScheduledAlarmsAndDropsPastOrIdLessOnes() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray items = new JSONArray().put(Hote.reveil("a", now + 3_600_000, "Lever"))
                .put(Hote.reveil("b", now + 7_200_000, "Sport")).put(Hote.reveil("", now + 3_600_000, "Sans id"))
                .put(Hote.reveil("vieux", now - 1_000, "Passé"));
        JSONObject data = Hote.appel(activity, "Reveil", "sync", new JSONObject().put("items", items))
                .getJSONObject("data");
        assertEquals(2, data.getInt("scheduled"));
        assertTrue(data.getBoolean("exact"));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertNotNull(alarms.getScheduledAlarms().get(0).getAlarmClockInfo());

        items = new JSONArray().put(Hote.reveil("c", now + 9_000_000, "Sieste"));
        Hote.appel(activity, "Reveil", "sync", new JSONObject().put("items", items));
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(now + 9_000_000, left.get(0).getTriggerAtMs());
    }

    @Test
    public void checkReportsTheAlarmReadiness() throws Exception {
        Reveils.sync(app, new JSONArray().put(Hote.reveil("a", System.currentTimeMillis() + 60_000, "A")));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations("fr.dorladex.foyer", true);
        JSONObject data = Hote.appel(activity, "Reveil", "check", null).getJSONObject("data");
        assertTrue(data.getBoolean("exact"));
        assertFalse(data.getBoolean("fullScreen"));
        assertFalse(data.getBoolean("notifications"));
        assertTrue(data.getBoolean("battery"));
        assertEquals(1, data.getInt("count"));
        assertFalse(data.getBoolean("ringing"));
    }

    @Test
    public void openSettingsOpensTheFirstMissingPermissionsScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Hote.repond(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        JSONObject data = Hote.appel(activity, "Reveil", "openSettings", null).getJSONObject("data");
        assertEquals("notifications", data.getString("opened"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("fr.dorladex.foyer", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openSettingsFallsBackToTheAppPageThenSettingsThenRejects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSONObject options = new JSONObject().put("kind", "alarms");
        JSONObject none = Hote.appel(activity, "Reveil", "openSettings", options);
        assertFalse(none.getBoolean("success"));
        Hote.repond(new Intent(Settings.ACTION_SETTINGS));
        assertEquals("settings", Hote.appel(activity, "Reveil", "openSettings", options)
                .getJSONObject("data").getString("opened"));
        Hote.repond(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:fr.dorladex.foyer")));
        assertEquals("app", Hote.appel(activity, "Reveil", "openSettings", options)
                .getJSONObject("data").getString("opened"));
    }

    @Test
    public void testAlarmIsScheduledThatManySecondsAhead() throws Exception {
        long before = System.currentTimeMillis();
        JSONObject data = Hote.appel(activity, "Reveil", "test", new JSONObject().put("seconds", 30))
                .getJSONObject("data");
        long after = System.currentTimeMillis();
        assertTrue(data.getBoolean("exact"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 30_000 && alarm.getTriggerAtMs() <= after + 30_000);
        assertEquals(Reveils.TEST_ID, shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
    }
}
