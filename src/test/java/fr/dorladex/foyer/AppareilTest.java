package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4, 11, 12 and 13: the clock app, the phone's state, its settings screens and the test beep. */
@RunWith(RobolectricTestRunner.class)
public class AppareilTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private MainActivity main;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main = Hote.lance().get();
    }

    private JSONObject data(String plugin, String method, JSONObject options) throws Exception {
        return Hote.appel(main, plugin, method, options).getJSONObject("data");
    }

    @Test
    public void clockAppSetsTheAlarmWithDefaultsAndIsRequired() throws Exception {
        assertFalse(Hote.appel(main, "Alarme", "set", null).getBoolean("success"));
        Hote.repond(new Intent(AlarmClock.ACTION_SET_ALARM));
        JSONObject options = new JSONObject().put("hour", 6).put("minute", 45).put("label", "Pilule").put("skipUi", true);
        assertTrue(data("Alarme", "set", options).getBoolean("ok"));
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, asked.getAction());
        assertEquals(Arrays.asList(6, 45, "Pilule", true, true), Arrays.asList(asked.getIntExtra(AlarmClock.EXTRA_HOUR, -1),
                asked.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), asked.getStringExtra(AlarmClock.EXTRA_MESSAGE),
                asked.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false), asked.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, false)));

        data("Alarme", "set", null);
        asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList(7, 0, "Foyer", false), Arrays.asList(asked.getIntExtra(AlarmClock.EXTRA_HOUR, -1),
                asked.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), asked.getStringExtra(AlarmClock.EXTRA_MESSAGE),
                asked.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true)));
    }

    @Test
    public void etatReportsThePhonesRingingState() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Redmi Note 13");
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        JSONObject etat = data("Systeme", "etat", null);
        assertEquals("Xiaomi", etat.getString("fabricant"));
        assertEquals("Redmi Note 13", etat.getString("modele"));
        assertEquals(35, etat.getInt("sdk"));
        assertEquals(Canaux.GEN, etat.getInt("gen"));
        assertTrue(etat.getBoolean("notifications"));
        assertFalse(etat.getBoolean("npd"));
        assertEquals("vibreur", etat.getString("sonnerie"));
        assertEquals(3, etat.getInt("volume"));
        assertFalse(etat.getBoolean("batterie"));
        List<String> canaux = new ArrayList<>();
        JSONArray list = etat.getJSONArray("canaux");
        for (int i = 0; i < list.length(); i++) {
            canaux.add(list.getJSONObject(i).getString("id") + " " + list.getJSONObject(i).getBoolean("vibre"));
        }
        canaux.sort(null);
        assertEquals(List.of("messages2 true", "rappels2 true", "taches2 true"), canaux);
    }

    @Test
    public void ouvrirOpensEachScreenWithItsFallbacks() throws Exception {
        assertFalse(Hote.appel(main, "Systeme", "ouvrir", new JSONObject().put("ecran", "son")).getBoolean("success"));
        Hote.repond(new Intent(Settings.ACTION_SETTINGS));
        assertEquals("reglages", data("Systeme", "ouvrir", new JSONObject().put("ecran", "son")).getString("opened"));
        Hote.repond(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:fr.dorladex.foyer")));
        assertEquals("fiche", data("Systeme", "ouvrir", new JSONObject().put("ecran", "batterie")).getString("opened"));

        Hote.repond(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:fr.dorladex.foyer")));
        assertEquals("batterie", data("Systeme", "ouvrir", new JSONObject().put("ecran", "batterie")).getString("opened"));
        Hote.repond(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        assertEquals("notifications", data("Systeme", "ouvrir", new JSONObject().put("ecran", "canal")).getString("opened"));
        Hote.repond(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS));
        assertEquals("canal", data("Systeme", "ouvrir", new JSONObject().put("ecran", "canal").put("canal", "messages2"))
                .getString("opened"));

        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("fiche", data("Systeme", "ouvrir", new JSONObject().put("ecran", "demarrage")).getString("opened"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        assertEquals("demarrage", data("Systeme", "ouvrir", new JSONObject().put("ecran", "demarrage")).getString("opened"));
    }

    @Test
    public void bipSoundsAndVibratesByRingerMode() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(data("Systeme", "bip", null).getBoolean("played"));
        assertFalse(shadowOf(vibrator).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(data("Systeme", "bip", null).getBoolean("played"));
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse("the phone has no notification sound", data("Systeme", "bip", null).getBoolean("played"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        vibrator.cancel();
        assertTrue(data("Systeme", "bip", new JSONObject().put("vibre", false)).getBoolean("played"));
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
