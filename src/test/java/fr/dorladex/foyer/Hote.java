/*
 * Gives the tests a phone host and the web app's side of the Capacitor bridge. Two Robolectric
 * shadows supply what the emulated platform lacks: a service worker controller, and a WebView that
 * records every script it runs. ecoute posts a JSON message to the androidBridge interface, and
 * reponses finds the answers by parsing the recorded fromNative scripts that carry the same
 * callback id. attend and asked poll while idling the main looper, since answers and permission
 * requests arrive as posted work. One static counter numbers both the callback ids and the screens
 * repond registers.
 */
package fr.dorladex.foyer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import serveur.ServeurFoyer;

/**
 * The host's part that Robolectric lacks of a phone (a WebView package, a service worker controller),
 * and the web app's side of the Capacitor bridge: calls go in through androidBridge.postMessage and
 * their answers come back as window.Capacitor.fromNative(...).
 */
final class Hote {
    private Hote() {
    }

    /** Robolectric has no WebView provider, so no service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class Travailleurs {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call gets a new controller that returns null settings and ignores the client it
            // is given.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** Keeps every script the app runs in the page, where the web app would read its answers. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Kept in call order and never cleared, so reponses sees every answer over the activity's
         * life.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Launches the main screen as the launcher does. */
    static ActivityController<MainActivity> lance() {
        // setup runs create, start and resume in one go, so the WebView package has to be in place
        // before the activity is built.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Starts the family's server stand-in where capacitor.config.json points (https://localhost:8443),
     * knowing session "s1" with devices "d1" and "d2", d2's sharing cut; the host's JVM trusts its
     * certificate, and the WebView holds d1's cookies.
     */
    static ServeurFoyer serveur() throws Exception {
        // The three sets are the known sessions, the known devices and the devices whose sharing
        // is cut; the server keeps its files under target/serveur.
        ServeurFoyer s = ServeurFoyer.start(8443, Path.of("target", "serveur"), Set.of("s1"), Set.of("d1", "d2"),
                Set.of("d2"));
        // This sets the JVM-wide default, so every HttpsURLConnection opened afterwards, by the
        // app or by the tests, trusts the server's certificate, and it stays set after the server
        // stops.
        HttpsURLConnection.setDefaultSSLSocketFactory(s.trust().getSocketFactory());
        cookies("s1", "d1");
        return s;
    }

    /** The server's lasting cookies, as its login leaves them in the WebView. */
    static void cookies(String session, String device) {
        // A far Expires makes these persistent cookies rather than session cookies, which is how
        // the login leaves them.
        String lasting = "; Expires=Fri, 31 Dec 2100 23:59:59 GMT";
        // Both cookies sit on the server's origin, where the app's requests to that origin pick
        // them up.
        CookieManager.getInstance().setCookie("https://localhost:8443", "home_session=" + session + lasting);
        CookieManager.getInstance().setCookie("https://localhost:8443", "home_device=" + device + lasting);
    }

    /** Runs work on a worker thread, as FCM and the app's executors do, while the main looper turns. */
    static void surFil(Runnable work) throws Exception {
        // The worker may post to the main looper and wait for the result; idling between 5 ms
        // joins runs that work so the thread can finish, and without the loop such a worker would
        // hang.
        Thread t = new Thread(work, "travail");
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(5);
        }
        // A last idle runs whatever the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The snoozes Reveils keeps for a reboot. */
    static JSONArray snoozes() throws Exception {
        // Falls back to an empty array when nothing has been saved.
        return new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences(Reveils.PREFS, 0)
                .getString(Reveils.KEY_SNOOZE, "[]"));
    }

    /** An alarm as the web app lists it and Reveils stores it. */
    static JSONObject reveil(String id, long at, String title) throws Exception {
        return new JSONObject().put("id", id).put("at", at).put("title", title);
    }

    /** Waits for the activity's next permission request after the one given. */
    static ShadowActivity.PermissionsRequest asked(Activity activity, ShadowActivity.PermissionsRequest after)
            throws Exception {
        // Polls every 10 ms for up to 1000 rounds, about ten seconds; the match against after is
        // by reference, so passing the previous request waits for a newer one even when it asks
        // for the same permissions.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            if (last != null && last != after) return last;
        }
        throw new AssertionError("no permission asked");
    }

    /** Makes a screen of the phone answer this intent (with checkActivities, the others throw). */
    static void repond(Intent intent) {
        // Each call registers a settings activity under a name made unique by suivant, so several
        // intents can resolve without clashing.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Ecran" + (++suivant);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** An FCM data push, as FCM hands it to the app's messaging service on a worker thread. */
    static void push(String... extras) throws Exception {
        // A fresh service for every push, created before the message is handed to it.
        Sonnette sonnette = Robolectric.buildService(Sonnette.class).create().get();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs; a trailing key without a value is dropped.
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // handleIntent runs on a worker thread, as FCM delivers messages.
        surFil(() -> sonnette.handleIntent(intent));
    }

    /**
     * Shared by repond and ecoute, so screen names and callback ids never repeat within a run.
     */
    private static int suivant;

    /** Calls a plugin as the web app does and returns the answer the page gets. */
    static JSONObject appel(MainActivity activity, String plugin, String methode, JSONObject options)
            throws Exception {
        // Answer 0 is the call's own resolve or reject.
        String id = ecoute(activity, plugin, methode, options);
        return attend(activity, id, 0);
    }

    /** Sends a call and returns its callback id, to read its answers (or events) with attend. */
    static String ecoute(MainActivity activity, String plugin, String methode, JSONObject options)
            throws Exception {
        String id = "appel" + (++suivant);
        // The fields the Capacitor message handler reads; null options are sent as an empty
        // object.
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", methode).put("options", options == null ? new JSONObject() : options);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return id;
    }

    /** The answers given so far to the call with this id. */
    static List<JSONObject> reponses(MainActivity activity, String id) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        Page page = Shadow.extract(activity.getBridge().getWebView());
        // Iterates over a copy, so a script added during the scan cannot disturb the loop.
        for (String script : new ArrayList<>(page.scripts)) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            // Strips the prefix and the closing parenthesis to leave the JSON object:
            // window.Capacitor.fromNative({"callbackId":"appel3",...}) yields
            // {"callbackId":"appel3",...}.
            JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            // optString returns "" when callbackId is missing, so scripts without an id never
            // match.
            if (id.equals(data.optString("callbackId"))) found.add(data);
        }
        return found;
    }

    /** Waits (idling the main looper) for answer number n to the call with this id. */
    static JSONObject attend(MainActivity activity, String id, int n) throws Exception {
        // A ten-second wall-clock deadline, because plugin work on other threads does not follow
        // the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> found = reponses(activity, id);
            // n counts from zero: events on one listener id arrive as answers 0, 1, 2 in order.
            if (found.size() > n) return found.get(n);
            Thread.sleep(10);
        }
        throw new AssertionError("no answer " + n + " to " + id);
    }
}
