/*
 * Checks the app start and the main screen under Robolectric: channel setup when the application
 * is created, the page and plugins the bridge loads, downloads started from the page, and pushes
 * reaching the Capacitor push plugin. Downloads are started by calling the WebView's download
 * listener directly, then read back from the shadowed DownloadManager together with the toast the
 * app shows. Pushes go through Hote.push, and their events are read as answers to a listener id.
 */
package fr.dorladex.foyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.webkit.DownloadListener;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The app start, the main screen, its downloads, and the pushes for the push plugin. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startMakesTheCurrentChannelsDropsTheBareOnesAndListensForUnlocks() {
        // Robolectric has already run onCreate once; calling it again after the old channels exist
        // makes the start run while they are present.
        FoyerApp app = (FoyerApp) RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An older install left bare channels; the next launch removes them.
        nm.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("discret", "Discret", NotificationManager.IMPORTANCE_LOW));
        app.onCreate();

        // All three current channels must exist after the start.
        for (String id : new String[] {"rappels2", "messages2", "taches2"}) assertNotNull(id, nm.getNotificationChannel(id));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("taches2").getImportance());
        assertNull(nm.getNotificationChannel("messages"));
        assertNull(nm.getNotificationChannel("discret"));
        // A receiver registered for USER_PRESENT shows that the start listens for unlocks.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());
    }

    @Test
    public void bridgeLoadsTheServerAndRegistersEveryPlugin() throws Exception {
        MainActivity activity = Hote.lance().get();
        Bridge bridge = activity.getBridge();

        // The bridge is expected to load the server's origin rather than bundled pages.
        assertEquals("https://localhost:8443", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Every plugin name the web app calls must be registered on the bridge.
        for (String plugin : new String[] {"Alarme", "Reveil", "Systeme", "Dictee", "Position", "PushNotifications"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }

    /** Starts a download from the page; returns the request DownloadManager got, or null. */
    private static ShadowDownloadManager.ShadowRequest download(MainActivity activity, String url,
                                                                String disposition, String mime) {
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Comparing the count before and after tells a queued request from a refused one;
        // getRequest(before) is the request just added.
        int before = dm.getRequestCount();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // The agent string given here comes back as the request's User-Agent header.
        listener.onDownloadStart(url, "Navigateur/1.0", disposition, mime, 1234);
        return dm.getRequestCount() == before ? null : Shadow.extract(dm.getRequest(before));
    }

    @Test
    public void httpsDownloadGoesToDownloadManagerWithItsNameCookieAndAgent() {
        MainActivity activity = Hote.lance().get();
        Hote.cookies("s1", "d1");
        // filename* is percent-decoded, so plan%20B.pdf becomes "plan B.pdf".
        ShadowDownloadManager.ShadowRequest request = download(activity, "https://localhost:8443/docs/42",
                "attachment; filename*=UTF-8''plan%20B.pdf", "application/octet-stream");
        assertEquals("plan B.pdf", request.getTitle().toString());
        // The generic octet-stream type is replaced by the type the .pdf name implies.
        assertEquals("application/pdf", request.getMimeType().toString());
        List<String> headers = new ArrayList<>();
        for (Pair<String, String> header : request.getRequestHeaders()) headers.add(header.first + ": " + header.second);
        // Exactly two headers are expected: the session and device cookies joined with "; ", then
        // the page's agent.
        assertEquals(List.of("Cookie: home_session=s1; home_device=d1", "User-Agent: Navigateur/1.0"), headers);
        assertEquals("Téléchargement lancé : plan B.pdf", ShadowToast.getTextOfLatestToast());

        // A blob: URL queues nothing and shows an explanatory toast instead.
        assertEquals(null, download(activity, "blob:https://localhost:8443/abc", null, "application/pdf"));
        assertEquals("Ce fichier ne peut pas être téléchargé depuis l'application.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNamesAreDecodedCleanedAndNeverHidden() {
        MainActivity activity = Hote.lance().get();
        // Each case gives disposition, type and expected title: slash and colon become
        // underscores; a bare extension gets the stem "foyer", so the file is never hidden behind
        // a leading dot; a quoted filename is used as is; with no disposition the name comes from
        // the URL's last segment.
        String[][] cases = {
                {"attachment; filename*=UTF-8''a%2Fb%3Ac.pdf", "application/pdf", "a_b_c.pdf"},
                {"attachment; filename*=utf-8''.pdf", "application/pdf", "foyer.pdf"},
                {"attachment; filename=\"rapport.txt\"", "text/plain", "rapport.txt"},
                {null, "application/vnd.android.package-archive", "appli.apk"},
        };
        for (String[] c : cases) {
            String url = "https://localhost:8443/f/appli.apk";
            assertEquals(c[2], download(activity, url, c[0], c[1]).getTitle().toString());
        }
        // A .apk name also sets the package-archive type when the server sends octet-stream.
        assertEquals("application/vnd.android.package-archive",
                download(activity, "https://localhost:8443/f/1", "attachment; filename*=UTF-8''appli.apk",
                        "application/octet-stream").getMimeType().toString());
    }

    @Test
    public void otherPushesReachThePushPlugin() throws Exception {
        MainActivity activity = Hote.lance().get();
        String id = Hote.ecoute(activity, "PushNotifications", "addListener",
                new JSONObject().put("eventName", "pushNotificationReceived"));
        // A push without the "foyer" key that position orders use is expected to reach the push
        // plugin; google.message_id becomes the event's id and the other pairs its data.
        Hote.push("kind", "liste", "liste", "courses", "google.message_id", "m2");
        JSONObject data = Hote.attend(activity, id, 0).getJSONObject("data");
        assertEquals("m2", data.getString("id"));
        assertEquals("courses", data.getJSONObject("data").getString("liste"));
    }
}
