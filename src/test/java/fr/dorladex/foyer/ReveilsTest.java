/*
 * Robolectric tests of the rules in Reveils: a boot broadcast rearms stored alarms and snoozes and
 * prunes past ones, claim decides whether an alarm may ring, snoozes replace each other, and
 * schedule falls back when exact alarms are not allowed. Tests seed the stored state through
 * SharedPreferences or call Reveils directly.
 */
package fr.dorladex.foyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The alarms come back after a reboot, and the rules the alarm jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReveilsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void bootArmsTheStoredAlarmsAndSnoozesStillToComeAndForgetsThePastOnes() throws Exception {
        long now = System.currentTimeMillis();
        String items = new JSONArray().put(Hote.reveil("matin", now + 3_600_000, "Lever"))
                .put(Hote.reveil("hier", now - 60_000, "Passé")).toString();
        String snoozes = new JSONArray().put(Hote.reveil("sieste-snooze", now + 300_000, "Sieste"))
                .put(Hote.reveil("vieux-snooze", now - 1_000, "Vieux")).toString();
        // commit writes at once, so the boot receiver reads these lists.
        app.getSharedPreferences(Reveils.PREFS, Context.MODE_PRIVATE).edit()
                .putString(Reveils.KEY, items).putString(Reveils.KEY_SNOOZE, snoozes).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<Long> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) armed.add(alarm.getTriggerAtMs());
        // Sorted so the check does not depend on the order the alarms were set.
        armed.sort(null);
        assertEquals(List.of(now + 300_000, now + 3_600_000), armed);
        // Past entries are also removed from storage, not just left unscheduled.
        assertEquals(1, Reveils.stored(app).length());
        assertEquals("matin", Reveils.stored(app).getJSONObject(0).getString("id"));
        assertEquals(1, Hote.snoozes().length());
        assertEquals("sieste-snooze", Hote.snoozes().getJSONObject(0).getString("id"));
    }

    @Test
    public void claimKeysOnTitleAndMinuteUnlessSignedAndAlwaysLetsTestsAndSnoozesThrough() {
        // 90_000 and 100_000 ms fall in the same minute, so b with the same title is refused;
        // 150_000 is the next minute and Sport is another title, so both pass.
        assertTrue(Reveils.claim(app, "a", "Lever", 90_000));
        assertFalse(Reveils.claim(app, "b", "Lever", 100_000));
        assertTrue(Reveils.claim(app, "a", "Lever", 150_000));
        assertTrue(Reveils.claim(app, "a", "Sport", 90_000));

        // Signed ids are keyed on the id: signe-1 is refused again whatever its title or time.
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
        // CLAIMS_KEPT + 1 claims, so signe-0, the oldest, is forgotten while signe-1 is still kept
        // and refused. Claiming signe-0 again drops the new oldest, signe-1, which then passes.
        for (int i = 0; i <= Reveils.CLAIMS_KEPT; i++) assertTrue(Reveils.claim(app, "signe-" + i, "", 0));
        assertFalse(Reveils.claim(app, "signe-1", "", 0));
        assertTrue(Reveils.claim(app, "signe-0", "", 0));
        assertTrue(Reveils.claim(app, "signe-1", "", 0));
    }

    @Test
    public void snoozesDoNotStack() throws Exception {
        Reveils.snooze(app, "a", "Lever");
        Reveils.snooze(app, "a", "Lever");
        // Snoozing a snooze keeps the id a-snooze rather than adding another suffix, and still
        // replaces the one snooze.
        Reveils.snooze(app, "a-snooze", "Lever");
        assertEquals(1, Hote.snoozes().length());
        assertEquals("a-snooze", Hote.snoozes().getJSONObject(0).getString("id"));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void withoutExactAlarmsScheduleFallsBackToAnAlarmAllowedWhileIdle() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // false tells the caller the alarm is not exact.
        assertFalse(Reveils.schedule(app, am, "a", System.currentTimeMillis() + 60_000, "Lever"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertTrue(alarm.isAllowWhileIdle());
        assertNull(alarm.getAlarmClockInfo());
    }
}
