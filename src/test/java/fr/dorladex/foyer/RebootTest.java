package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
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

/** Job 10: the alarms come back after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

    @Test
    public void bootArmsTheStoredAlarmsAndSnoozesStillToComeAndForgetsThePastOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        String items = new JSONArray()
                .put(Hote.reveil("matin", now + 3_600_000, "Lever"))
                .put(Hote.reveil("hier", now - 60_000, "Passé")).toString();
        String snoozes = new JSONArray()
                .put(Hote.reveil("sieste-snooze", now + 300_000, "Sieste"))
                .put(Hote.reveil("vieux-snooze", now - 1_000, "Vieux")).toString();
        app.getSharedPreferences(Reveils.PREFS, Context.MODE_PRIVATE).edit()
                .putString(Reveils.KEY, items).putString(Reveils.KEY_SNOOZE, snoozes).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<Long> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            armed.add(alarm.getTriggerAtMs());
        }
        armed.sort(null);
        assertEquals(List.of(now + 300_000, now + 3_600_000), armed);
        assertEquals(1, Reveils.stored(app).length());
        assertEquals("matin", Reveils.stored(app).getJSONObject(0).getString("id"));
        JSONArray kept = new JSONArray(app.getSharedPreferences(Reveils.PREFS, Context.MODE_PRIVATE)
                .getString(Reveils.KEY_SNOOZE, "[]"));
        assertEquals(1, kept.length());
        assertEquals("sieste-snooze", kept.getJSONObject(0).getString("id"));
    }
}
