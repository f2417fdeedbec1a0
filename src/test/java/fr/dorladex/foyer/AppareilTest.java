/*
 * Drives the clock, system and dictation plugins of the main activity through the bridge helpers
 * in Hote, then checks what each call leaves behind: started intents, answers and events. Each
 * test starts from a freshly launched activity made in setUp. Every call goes through Hote.appel
 * or Hote.ecoute, and answers are read back from the scripts the WebView ran. With
 * checkActivities(true), any start that nothing resolves throws, so settings and clock screens
 * exist only once Hote.repond has registered them. The dictation tests first register a
 * recognition service, then drive the ShadowSpeechRecognizer callbacks by hand.
 */
package fr.dorladex.foyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The clock app, the phone's state, its settings screens, the test beep, dictation. */
@RunWith(RobolectricTestRunner.class)
public class AppareilTest {

    /**
     * Tests change the ringer mode and stream volumes through audio before calling a plugin, and
     * the assertions expect the plugin to report those same values.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() {
        // lance sets the WebView package before setup runs, so the bridge exists by the time main
        // is read.
        screen = Hote.lance();
        main = screen.get();
    }

    /**
     * Unwraps "data" from the first answer; getJSONObject throws if the call was rejected, so
     * tests that expect a failure read success through Hote.appel instead.
     */
    private JSONObject data(String plugin, String method, JSONObject options) throws Exception {
        return Hote.appel(main, plugin, method, options).getJSONObject("data");
    }

    @Test
    public void clockAppSetsTheAlarmWithDefaultsAndIsRequired() throws Exception {
        // From here, startActivity throws for unresolved intents, which is why the first set fails
        // until the clock screen is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(Hote.appel(main, "Alarme", "set", null).getBoolean("success"));
        Hote.repond(new Intent(AlarmClock.ACTION_SET_ALARM));
        JSONObject options = new JSONObject().put("hour", 6).put("minute", 45).put("label", "Pilule").put("skipUi", true);
        assertTrue(data("Alarme", "set", options).getBoolean("ok"));
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, asked.getAction());
        // The fifth value checks EXTRA_VIBRATE, which the options never set, so the plugin is
        // expected to ask for vibration on its own.
        assertEquals(Arrays.asList(6, 45, "Pilule", true, true), Arrays.asList(asked.getIntExtra(AlarmClock.EXTRA_HOUR, -1),
                asked.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), asked.getStringExtra(AlarmClock.EXTRA_MESSAGE),
                asked.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false), asked.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, false)));

        // With no options the call falls back to 7:00, label "Foyer" and skipUi false; the default
        // passed to getBooleanExtra is true, so an absent extra would fail the check rather than
        // pass as false.
        data("Alarme", "set", null);
        asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList(7, 0, "Foyer", false), Arrays.asList(asked.getIntExtra(AlarmClock.EXTRA_HOUR, -1),
                asked.getIntExtra(AlarmClock.EXTRA_MINUTES, -1), asked.getStringExtra(AlarmClock.EXTRA_MESSAGE),
                asked.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true)));
    }

    @Test
    public void etatReportsThePhonesRingingState() throws Exception {
        // The manufacturer and model set here are expected back unchanged in fabricant and modele.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("Redmi Note 13");
        // Vibrate mode is expected to read as "vibreur", and a notification stream volume of 3 as
        // volume 3.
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
        // Sorting removes any dependence on the order the channels are listed in; each entry reads
        // "id vibre", so all three channels are expected to vibrate.
        canaux.sort(null);
        assertEquals(List.of("messages2 true", "rappels2 true", "taches2 true"), canaux);
    }

    @Test
    public void ouvrirOpensEachScreenWithItsFallbacks() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Nothing resolves yet, so opening the sound screen fails outright.
        assertFalse(Hote.appel(main, "Systeme", "ouvrir", new JSONObject().put("ecran", "son")).getBoolean("success"));
        Hote.repond(new Intent(Settings.ACTION_SETTINGS));
        // Only the general settings screen exists, so "son" falls back to it and reports
        // "reglages".
        assertEquals("reglages", data("Systeme", "ouvrir", new JSONObject().put("ecran", "son")).getString("opened"));
        // The app's own details page is registered here; the "demarrage" call below falls back to
        // it and reports "fiche".
        Hote.repond(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:fr.dorladex.foyer")));
        // "batterie" resolves through the exemption request for this package.
        Hote.repond(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:fr.dorladex.foyer")));
        assertEquals("batterie", data("Systeme", "ouvrir", new JSONObject().put("ecran", "batterie")).getString("opened"));
        Hote.repond(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
        // Without a "canal" option, the channel request falls back to the app's notification
        // screen.
        assertEquals("notifications", data("Systeme", "ouvrir", new JSONObject().put("ecran", "canal")).getString("opened"));
        Hote.repond(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS));
        assertEquals("canal", data("Systeme", "ouvrir", new JSONObject().put("ecran", "canal").put("canal", "messages2"))
                .getString("opened"));

        // With this manufacturer the plugin is expected to look for the maker's autostart screen;
        // while none exists it opens the app details page instead.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("fiche", data("Systeme", "ouvrir", new JSONObject().put("ecran", "demarrage")).getString("opened"));
        // Once the autostart activity is present, the same call opens it and reports "demarrage".
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        assertEquals("demarrage", data("Systeme", "ouvrir", new JSONObject().put("ecran", "demarrage")).getString("opened"));
    }

    @Test
    public void bipSoundsAndVibratesByRingerMode() throws Exception {
        // isVibrating stays true until cancel, so the test cancels between steps so that each
        // check sees only the latest bip.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Silent mode gives neither sound nor vibration.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(data("Systeme", "bip", null).getBoolean("played"));
        assertFalse(shadowOf(vibrator).isVibrating());

        // Vibrate mode vibrates but plays nothing.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(data("Systeme", "bip", null).getBoolean("played"));
        assertTrue(shadowOf(vibrator).isVibrating());
        vibrator.cancel();

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // In normal mode Robolectric's media player has no info for the default notification sound
        // yet, so nothing plays; registering that info below lets the next bip play.
        assertFalse("the phone has no notification sound", data("Systeme", "bip", null).getBoolean("played"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        vibrator.cancel();
        // vibre false keeps the vibrator off even though normal mode would otherwise vibrate.
        assertTrue(data("Systeme", "bip", new JSONObject().put("vibre", false)).getBoolean("played"));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** The phone's speech recognizer, which the host gives as a RecognitionService. */
    private void recognizer() {
        ComponentName recognizer = new ComponentName("com.google.android.as", "com.google.android.as.Reconnaissance");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        // A query for recognition services matches this intent filter; without it the service
        // exists but is not found, and "dispo" would be false.
        shadowOf(app.getPackageManager())
                .addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * Returns the callback id of an event listener; each event of that name is later read as one
     * more answer to that id.
     */
    private String on(String event) throws Exception {
        return Hote.ecoute(main, "Dictee", "addListener", new JSONObject().put("eventName", event));
    }

    /** Starts listening and returns the recognizer the plugin started. */
    private ShadowSpeechRecognizer listen() throws Exception {
        // Comparing references before and after shows that ecouter built a new recognizer instead
        // of reusing the last one.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(Hote.appel(main, "Dictee", "ecouter", null).getBoolean("success"));
        SpeechRecognizer now = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertFalse(now == before);
        return Shadow.extract(now);
    }

    private static Bundle texte(String texte) {
        Bundle b = new Bundle();
        // Results carry a one-item list under RESULTS_RECOGNITION, the key SpeechRecognizer
        // results use.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texte)));
        return b;
    }

    @Test
    public void ecouterAsksForTheMicrophoneAndIsRefusedWithout() throws Exception {
        recognizer();
        JSONObject etat = Hote.appel(main, "Dictee", "etat", null).getJSONObject("data");
        assertTrue(etat.getBoolean("dispo"));
        assertFalse(etat.getBoolean("micro"));
        // ecoute rather than appel, because the answer only comes after the permission result
        // given below.
        String id = Hote.ecoute(main, "Dictee", "ecouter", null);
        // Passing null makes any request count as new.
        ShadowActivity.PermissionsRequest asked = Hote.asked(main, null);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, so the pending call is rejected with code REFUS.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        assertEquals("REFUS", Hote.attend(main, id, 0).getJSONObject("error").getString("code"));
    }

    @Test
    public void listeningSendsItsEventsUpToTheFinalText() throws Exception {
        recognizer();
        // With the microphone granted up front, ecouter starts at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Listeners are registered before listening starts so that no event is missed.
        String pret = on("pret"), niveau = on("niveau"), partiel = on("partiel"), fin = on("final");
        ShadowSpeechRecognizer recognizer = listen();
        assertEquals("fr-FR", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnRmsChanged(4f);
        recognizer.triggerOnRmsChanged(9f);
        // The 100 ms idle lets time pass between readings; only two level events are expected from
        // three readings, 0.5 and then 1.0, so one of the two readings sent back to back yields
        // none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        recognizer.triggerOnRmsChanged(30f);
        recognizer.triggerOnPartialResults(texte("bonjour"));
        recognizer.triggerOnResults(texte("bonjour maman"));
        Hote.attend(main, pret, 0);
        // A delta of 0 demands exact values.
        assertEquals(0.5, Hote.attend(main, niveau, 0).getJSONObject("data").getDouble("v"), 0);
        assertEquals(1.0, Hote.attend(main, niveau, 1).getJSONObject("data").getDouble("v"), 0);
        assertEquals(2, Hote.reponses(main, niveau).size());
        assertEquals("bonjour", Hote.attend(main, partiel, 0).getJSONObject("data").getString("texte"));
        assertEquals("bonjour maman", Hote.attend(main, fin, 0).getJSONObject("data").getString("texte"));
    }

    @Test
    public void finCarriesTheErrorCodesAndNothingAfterAnnuler() throws Exception {
        recognizer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String fin = on("fin");
        // Each pair maps a SpeechRecognizer error code to the code expected in the fin event; 42
        // matches none of the listed constants and falls through to ERREUR.
        Object[][] cases = {{SpeechRecognizer.ERROR_NETWORK, "RESEAU"}, {SpeechRecognizer.ERROR_NO_MATCH, "SILENCE"},
                {SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, "LANGUE"}, {SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "OCCUPE"},
                {SpeechRecognizer.ERROR_AUDIO, "MICRO"}, {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "SERVICE"},
                {SpeechRecognizer.ERROR_CLIENT, "PAUSE"}, {42, "ERREUR"}};
        // n is the index of the next fin event; every listen() builds a new recognizer, but all
        // fin events land on the one listener id.
        int n = 0;
        for (Object[] c : cases) {
            listen().triggerOnError((Integer) c[0]);
            assertEquals(c[1], Hote.attend(main, fin, n++).getJSONObject("data").getString("code"));
        }
        // A result made only of blanks is reported as SILENCE, the same as ERROR_NO_MATCH.
        listen().triggerOnResults(texte("  "));
        assertEquals("SILENCE", Hote.attend(main, fin, n++).getJSONObject("data").getString("code"));

        ShadowSpeechRecognizer cancelled = listen();
        // annuler destroys the recognizer, so the error triggered on it afterwards must send
        // nothing.
        Hote.appel(main, "Dictee", "annuler", null);
        assertTrue(cancelled.isDestroyed());
        cancelled.triggerOnError(SpeechRecognizer.ERROR_NETWORK);

        listen();
        // Pausing the screen while listening ends it with PAUSE.
        screen.pause();
        assertEquals("PAUSE", Hote.attend(main, fin, n++).getJSONObject("data").getString("code"));
        // Eight error cases, the blank result and the pause bring n to 10; an event from the
        // cancelled recognizer would make the count 11.
        assertEquals(n, Hote.reponses(main, fin).size());
    }
}
