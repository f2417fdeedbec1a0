package fr.dorladex.foyer;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hôte Capacitor du foyer : enregistre les plugins natifs et confie les téléchargements
 * de la WebView au gestionnaire de téléchargements du système.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enregistrement AVANT super.onCreate : BridgeActivity charge les plugins à ce moment.
        registerPlugin(AlarmePlugin.class);
        registerPlugin(ReveilPlugin.class);
        registerPlugin(SystemePlugin.class);
        registerPlugin(DicteePlugin.class);
        registerPlugin(PositionPlugin.class);
        super.onCreate(savedInstanceState);
        try {
            // After super.onCreate, because that is where the bridge and its WebView are created.
            // Before it, installDownloads would find no WebView and return.
            installDownloads();
        } catch (Exception ignore) {
            // Sans écouteur de téléchargement, l'application reste utilisable.
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Les cookies de la WebView ne sont écrits sur disque que de façon paresseuse :
        // on force l'écriture à la mise en pause.
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignore) {
            // service absent : rien d'autre à faire
        }
    }

    private void installDownloads() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        // contentLength is ignored.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition,
                                                       mimeType, contentLength) ->
                download(url, userAgent, contentDisposition, mimeType));
    }

    /** Télécharge une URL du foyer par le gestionnaire de téléchargements du système. */
    private void download(String url, String userAgent, String contentDisposition, String mimeType) {
        // Only https URLs are handed to the system: http, data: and blob: URLs get a toast
        // instead.
        if (url == null || !url.startsWith("https://")) {
            toast("Ce fichier ne peut pas être téléchargé depuis l'application.");
            return;
        }
        try {
            String filename = fileName(url, contentDisposition, mimeType);
            String lowered = filename.toLowerCase();
            // For .apk and .pdf names, the extension overrides the MIME type sent by the server.
            if (lowered.endsWith(".apk")) mimeType = "application/vnd.android.package-archive";
            else if (lowered.endsWith(".pdf")) mimeType = "application/pdf";

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Le fichier peut exiger le cookie de session de la WebView.
            String cookie = CookieManager.getInstance().getCookie(url);
            // The cookie comes from the WebView store for this exact URL, so the system downloader
            // is sent the same session.
            if (cookie != null && !cookie.isEmpty()) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null && !userAgent.isEmpty()) request.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
            request.setTitle(filename);
            request.setDescription("Foyer");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // API 29+ saves to the public Downloads folder. Older versions use the app's own
            // external files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
            }
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            // A null DownloadManager or a rejected request is caught below and ends in the failure
            // toast.
            toast("Téléchargement lancé : " + filename);
        } catch (Exception e) {
            toast("Téléchargement impossible.");
        }
    }

    /**
     * Matches the extended form only. Example: filename*=UTF-8''plan%20B.pdf captures
     * "plan%20B.pdf", which is decoded to "plan B.pdf".
     */
    private static final Pattern FILENAME_STAR = Pattern.compile(
            "filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;\\s]+)");

    private static String fileName(String url, String contentDisposition, String mimeType) {
        String name = null;
        if (contentDisposition != null) {
            Matcher star = FILENAME_STAR.matcher(contentDisposition);
            if (star.find()) {
                // A decoding failure leaves name null, so the fallback below applies.
                try { name = Uri.decode(star.group(1)); } catch (Exception ignore) { }
            }
        }
        if (name == null || name.trim().isEmpty()) {
            // Covers a plain filename= header, or a name derived from the URL and MIME type.
            name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        }
        // Separators, reserved characters and control characters become "_": "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // An empty name becomes "foyer", and ".pdf" becomes "foyer.pdf", so the file is never
        // hidden or nameless.
        return (name.isEmpty() || name.startsWith(".")) ? "foyer" + name : name;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

}
