/*
 * Drives Android's SpeechRecognizer for the web layer. ecouter checks that recognition is
 * available and that the microphone is granted, then open builds a fresh recognizer on the UI
 * thread and starts listening. Results come back later as events: pret, parole, niveau, partiel,
 * final, and fin with a failure code. The generation counter ties sessions together: close
 * increments it and destroys the recognizer, and each Listener keeps the generation it was built
 * with, so callbacks from a closed session are ignored.
 */
package fr.dorladex.foyer;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

/**
 * Saisie vocale : la reconnaissance vocale de l'appareil est pilotée directement
 * en Java (SpeechRecognizer).
 *
 * Les résultats partiels sont donnés à titre indicatif ; le texte retenu est
 * toujours le résultat final.
 *
 * Code d'échec : MICRO, REFUS, PAUSE, SILENCE, OCCUPE, RESEAU, LANGUE, SERVICE, ABSENT,
 * ERREUR. Le niveau sonore (« niveau ») est émis au plus ~11 fois par seconde.
 */
@CapacitorPlugin(
        name = "Dictee",
        permissions = @Permission(alias = "micro", strings = Manifest.permission.RECORD_AUDIO)
)
public class DicteePlugin extends Plugin {

    /** Incrémentée à chaque arrêt : écarte les rappels des sessions mortes. */
    private int generation = 0;
    /**
     * This field is assigned only in open and cleared only in close.
     */
    private SpeechRecognizer speechRecognizer;
    /** Horodatage du dernier niveau émis (anti-bruit : on bride à ~11 événements/s). */
    private long niveauAt = 0L;

    /**
     * Reports availability and the permission state without asking the user for anything.
     */
    @PluginMethod
    public void etat(PluginCall call) {
        JSObject result = new JSObject();
        result.put("dispo", SpeechRecognizer.isRecognitionAvailable(getContext()));
        result.put("micro", getPermissionState("micro") == PermissionState.GRANTED);
        call.resolve(result);
    }

    @PluginMethod
    public void ecouter(PluginCall call) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Pas de reconnaissance vocale sur ce téléphone", "ABSENT");
            return;
        }
        if (getPermissionState("micro") != PermissionState.GRANTED) {
            // The pending call is kept by the permission request and handed to microDecide once
            // the user answers.
            requestPermissionForAlias("micro", call, "microDecide");
            return;
        }
        open(call);
    }

    @PermissionCallback
    private void microDecide(PluginCall call) {
        // The permission state is read again after the dialog; a refusal rejects the call with
        // REFUS.
        if (getPermissionState("micro") == PermissionState.GRANTED) {
            open(call);
        } else {
            call.reject("Micro refusé", "REFUS");
        }
    }

    /**
     * stopListening asks the engine to finish with the speech heard so far. The session is not
     * closed here, because its final text or error still arrives through the listener; the call
     * resolves right away.
     */
    @PluginMethod
    public void terminer(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (speechRecognizer != null) {
                    speechRecognizer.stopListening();
                }
            } catch (Exception ignore) {
                // on arrête ici : la fin proprement dite vient avec les résultats
            }
            call.resolve();
        });
    }

    /**
     * close increments the generation, so results still on their way are dropped. No fin event is
     * sent for a cancellation.
     */
    @PluginMethod
    public void annuler(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            close();
            call.resolve();
        });
    }

    private void open(PluginCall call) {
        // The language is read before switching threads and defaults to fr-FR. It is sent both as
        // the language and as the language preference.
        String langue = call.getString("langue", "fr-FR");
        getActivity().runOnUiThread(() -> {
            try {
                // ferme une éventuelle session précédente
                close();
                // The id is taken after close has incremented the generation. For example, if
                // generation was 3, close makes it 4 and the new listener carries 4, so a late
                // callback from the listener holding 3 fails every id check.
                int id = generation;
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                speechRecognizer.setRecognitionListener(new Listener(id));
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langue);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, langue);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // Only one result is asked for, which is why first reads index 0 only.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
                // The formatting extra exists only from API 33.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                            RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY);
                }
                speechRecognizer.startListening(intent);
                call.resolve();
            } catch (Exception e) {
                // On any failure while building or starting, close tears down the half-built
                // recognizer before rejecting with ERREUR.
                close();
                call.reject("Dictée impossible", "ERREUR");
            }
        });
    }

    /**
     * The generation is incremented even when no recognizer exists. The field is cleared before
     * cancel and destroy, and each of those two calls is guarded separately, so a failing cancel
     * still lets destroy run.
     */
    private void close() {
        generation++;
        SpeechRecognizer recognizer = speechRecognizer;
        speechRecognizer = null;
        if (recognizer == null) {
            return;
        }
        try {
            recognizer.cancel();
        } catch (Exception ignore) {
        }
        try {
            recognizer.destroy();
        } catch (Exception ignore) {
        }
    }

    /** Fin de session : coupe le moteur puis prévient le web. */
    private void end(int id, String code) {
        // A callback from an older session must not close the newer one, so a stale id is ignored.
        if (id != generation) {
            return;
        }
        // close runs before the event is sent, and it changes the generation, so a second end from
        // the same session is dropped and fin goes out once.
        close();
        JSObject result = new JSObject();
        result.put("code", code);
        notifyListeners("fin", result);
    }

    /**
     * Returns an empty string for a null bundle, a missing or empty list, or a null first entry.
     */
    private static String first(Bundle results) {
        if (results == null) {
            return "";
        }
        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (list != null && !list.isEmpty() && list.get(0) != null) ? list.get(0) : "";
    }

    private String codeOf(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return "RESEAU";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "LANGUE";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                return "OCCUPE";
            case SpeechRecognizer.ERROR_AUDIO:
                return "MICRO";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "SILENCE";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                // A permission error while the microphone is granted is reported as SERVICE,
                // meaning the recognition service lacks the permission; otherwise it is REFUS.
                return getPermissionState("micro") == PermissionState.GRANTED ? "SERVICE" : "REFUS";
            case SpeechRecognizer.ERROR_CLIENT:
                // ERROR_CLIENT maps to PAUSE, the same code handleOnPause sends.
                return "PAUSE";
            default:
                return "ERREUR";
        }
    }

    private class Listener implements RecognitionListener {

        private final int id;

        Listener(int id) {
            this.id = id;
        }

        @Override public void onReadyForSpeech(Bundle params) {
            if (id == generation) notifyListeners("pret", new JSObject());
        }
        @Override public void onBeginningOfSpeech() {
            if (id == generation) notifyListeners("parole", new JSObject());
        }
        @Override public void onBufferReceived(byte[] buffer) {
        }
        @Override public void onEndOfSpeech() {
        }
        @Override public void onEvent(int type, Bundle params) {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (id != generation) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Anything less than 90 ms after the last emitted level is dropped, which keeps this
            // to about 11 events per second. niveauAt carries over from one session to the next.
            if (now - niveauAt < 90) {
                return;
            }
            niveauAt = now;
            // dB relatifs → 0..1 sur ~12 dB de dynamique utile
            float v = (rmsdB + 2f) / 12f;
            // Worked example: rmsdB -2 maps to 0 and 10 maps to 1; 3.5 gives 5.5/12 = 0.458;
            // anything outside is clamped to 0..1.
            v = Math.max(0f, Math.min(1f, v));
            JSObject result = new JSObject();
            // The value is rounded to two decimals, so 0.458 is sent as 0.46.
            result.put("v", Math.round(v * 100) / 100d);
            notifyListeners("niveau", result);
        }

        @Override
        public void onError(int error) {
            // This goes through end, so an error from a stale session is ignored.
            end(id, codeOf(error));
        }

        @Override
        public void onResults(Bundle results) {
            if (id != generation) {
                return;
            }
            String texte = first(results);
            // Text that is blank after trimming ends the session with SILENCE instead of sending
            // final.
            if (texte.trim().isEmpty()) {
                end(id, "SILENCE");
                return;
            }
            // On success the session is closed here directly rather than through end, so final is
            // sent and no fin follows. The generation change makes later callbacks no-ops.
            close();
            JSObject result = new JSObject();
            result.put("texte", texte);
            notifyListeners("final", result);
        }

        @Override
        public void onPartialResults(Bundle results) {
            if (id != generation) {
                return;
            }
            String texte = first(results);
            // Empty partials are skipped. Unlike the final text, partials are not trimmed before
            // this check.
            if (texte.isEmpty()) {
                return;
            }
            JSObject result = new JSObject();
            result.put("texte", texte);
            notifyListeners("partiel", result);
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // on ne capte pas en arrière-plan : la session s'arrête, le web est averti
        if (speechRecognizer != null) {
            // The current generation is passed so that end's check passes. This runs only while a
            // recognizer exists, so fin is not sent when nothing is active.
            end(generation, "PAUSE");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The recognizer is released before the plugin is torn down.
        close();
        super.handleOnDestroy();
    }
}
