package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 14: voice dictation through the device's speech recognizer. */
@RunWith(RobolectricTestRunner.class)
public class DicteeTest {

    private ActivityController<MainActivity> screen;
    private MainActivity main;

    @Before
    public void setUp() {
        ComponentName recognizer = new ComponentName("com.google.android.as", "com.google.android.as.Reconnaissance");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        screen = Hote.lance();
        main = screen.get();
    }

    private String on(String event) throws Exception {
        return Hote.ecoute(main, "Dictee", "addListener", new JSONObject().put("eventName", event));
    }

    /** Starts listening and returns the recognizer the plugin started. */
    private ShadowSpeechRecognizer listen() throws Exception {
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(Hote.appel(main, "Dictee", "ecouter", null).getBoolean("success"));
        SpeechRecognizer now = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertFalse(now == before);
        return Shadow.extract(now);
    }

    private static Bundle texte(String texte) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texte)));
        return b;
    }

    @Test
    public void ecouterAsksForTheMicrophoneAndIsRefusedWithout() throws Exception {
        JSONObject etat = Hote.appel(main, "Dictee", "etat", null).getJSONObject("data");
        assertTrue(etat.getBoolean("dispo"));
        assertFalse(etat.getBoolean("micro"));
        String id = Hote.ecoute(main, "Dictee", "ecouter", null);
        ShadowActivity.PermissionsRequest asked = null;
        for (int i = 0; i < 1000 && asked == null; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            asked = shadowOf(main).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        assertEquals("REFUS", Hote.attend(main, id, 0).getJSONObject("error").getString("code"));
    }

    @Test
    public void listeningSendsItsEventsUpToTheFinalText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String pret = on("pret"), niveau = on("niveau"), partiel = on("partiel"), fin = on("final");
        ShadowSpeechRecognizer recognizer = listen();
        assertEquals("fr-FR", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer.triggerOnReadyForSpeech(new Bundle());
        recognizer.triggerOnRmsChanged(4f);
        recognizer.triggerOnRmsChanged(9f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        recognizer.triggerOnRmsChanged(30f);
        recognizer.triggerOnPartialResults(texte("bonjour"));
        recognizer.triggerOnResults(texte("bonjour maman"));
        Hote.attend(main, pret, 0);
        assertEquals(0.5, Hote.attend(main, niveau, 0).getJSONObject("data").getDouble("v"), 0);
        assertEquals(1.0, Hote.attend(main, niveau, 1).getJSONObject("data").getDouble("v"), 0);
        assertEquals(2, Hote.reponses(main, niveau).size());
        assertEquals("bonjour", Hote.attend(main, partiel, 0).getJSONObject("data").getString("texte"));
        assertEquals("bonjour maman", Hote.attend(main, fin, 0).getJSONObject("data").getString("texte"));
    }

    @Test
    public void finCarriesTheErrorCodesAndNothingAfterAnnuler() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String fin = on("fin");
        Object[][] cases = {{SpeechRecognizer.ERROR_NETWORK, "RESEAU"}, {SpeechRecognizer.ERROR_NO_MATCH, "SILENCE"},
                {SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, "LANGUE"}, {SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "OCCUPE"},
                {SpeechRecognizer.ERROR_AUDIO, "MICRO"}, {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "SERVICE"},
                {SpeechRecognizer.ERROR_CLIENT, "PAUSE"}, {42, "ERREUR"}};
        int n = 0;
        for (Object[] c : cases) {
            listen().triggerOnError((Integer) c[0]);
            assertEquals(c[1], Hote.attend(main, fin, n++).getJSONObject("data").getString("code"));
        }
        listen().triggerOnResults(texte("  "));
        assertEquals("SILENCE", Hote.attend(main, fin, n++).getJSONObject("data").getString("code"));

        ShadowSpeechRecognizer cancelled = listen();
        Hote.appel(main, "Dictee", "annuler", null);
        assertTrue(cancelled.isDestroyed());
        cancelled.triggerOnError(SpeechRecognizer.ERROR_NETWORK);

        listen();
        screen.pause();
        assertEquals("PAUSE", Hote.attend(main, fin, n++).getJSONObject("data").getString("code"));
        assertEquals(n, Hote.reponses(main, fin).size());
    }
}
