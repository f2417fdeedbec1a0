package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules the alarm jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReveilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void claimKeysOnTitleAndMinuteUnlessSignedAndAlwaysLetsTestsAndSnoozesThrough() {
        assertTrue(Reveils.claim(app, "a", "Lever", 90_000));
        assertFalse(Reveils.claim(app, "b", "Lever", 100_000));
        assertTrue(Reveils.claim(app, "a", "Lever", 150_000));
        assertTrue(Reveils.claim(app, "a", "Sport", 90_000));

        assertTrue(Reveils.claim(app, "signe-1", "Lever", 0));
        assertFalse(Reveils.claim(app, "signe-1", "Autre", 999_999_999));
        assertTrue(Reveils.claim(app, "signe-2", "Lever", 0));

        for (String id : new String[] {Reveils.TEST_ID, "a-snooze"}) {
            assertTrue(Reveils.claim(app, id, "Lever", 0));
            assertTrue(Reveils.claim(app, id, "Lever", 0));
        }
    }

    @Test
    public void claimKeepsTheFortyNewest() {
        for (int i = 0; i <= Reveils.CLAIMS_KEPT; i++) assertTrue(Reveils.claim(app, "signe-" + i, "", 0));
        assertFalse(Reveils.claim(app, "signe-1", "", 0));
        assertTrue(Reveils.claim(app, "signe-0", "", 0));
        assertTrue(Reveils.claim(app, "signe-1", "", 0));
    }

    @Test
    public void snoozesDoNotStack() throws Exception {
        Reveils.snooze(app, "a", "Lever");
        Reveils.snooze(app, "a", "Lever");
        Reveils.snooze(app, "a-snooze", "Lever");
        JSONArray snoozes = new JSONArray(app.getSharedPreferences(Reveils.PREFS, Context.MODE_PRIVATE)
                .getString(Reveils.KEY_SNOOZE, "[]"));
        assertEquals(1, snoozes.length());
        assertEquals("a-snooze", snoozes.getJSONObject(0).getString("id"));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void withoutExactAlarmsScheduleFallsBackToAnAlarmAllowedWhileIdle() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(Reveils.schedule(app, am, "a", System.currentTimeMillis() + 60_000, "Lever"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertTrue(alarm.isAllowWhileIdle());
        assertNull(alarm.getAlarmClockInfo());
    }
}
