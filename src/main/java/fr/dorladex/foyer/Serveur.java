package fr.dorladex.foyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/*
 * L'adressage du foyer pour tout ce qui lui parle en dehors d'un webview :
 * l'adresse vient de capacitor.config.json. Le POST reprend les cookies et
 * l'agent du webview.
 */
final class Serveur {

    /* capacitor.config.json lu depuis les assets. Cache volatile — peut valoir
     * null le temps d'une course, recalculé comme tel, sans lock. */
    private static final String FALLBACK = "https://serveur.example";
    private static final String FALLBACK_SUFFIX = "FoyerApp";
    private static volatile String[] cached;

    /** Résultat unique d'un POST (jamais d'exception qui fuite). */
    static final int INJOIGNABLE = 0; // pas d'identité, timeout, réseau coupé
    static final int SANS_SESSION = -1; // pas de cookies de session du foyer

    private Serveur() {}

    /**
     * Returns {url, suffix}. The result is cached even when the fallback is used, so the asset is
     * read once per process. Two racing threads may both read it and write equal arrays.
     */
    static String[] config(Context ctx) {
        String[] cached = Serveur.cached;
        if (cached != null) return cached;
        String url = FALLBACK, suffix = FALLBACK_SUFFIX;
        try (InputStream in = ctx.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop stops at end of stream (-1); the config file is read whole before being
            // parsed.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            JSONObject cfg = new JSONObject(out.toString("UTF-8"));
            JSONObject srv = cfg.optJSONObject("server");
            String u = srv == null ? "" : srv.optString("url", "");
            if (u.startsWith("https://")) {
                url = u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
            }
            String s = cfg.optString("appendUserAgent", "");
            if (!s.isEmpty()) suffix = s;
        } catch (Throwable ignored) {
            // secours déjà posé
        }
        return Serveur.cached = new String[] {
                /* seule une adresse https remplace le secours */
                url,
                suffix,
        };
    }

    static String page(Context ctx, String path) {
        return config(ctx)[0] + path;
    }

    /** cookie jar + agent du webview, lus sur le thread UI. */
    private static String[] identity(Context ctx, String base) {
        // id[0] holds the cookies for the base URL and id[1] the webview user agent.
        String[] id = new String[2];
        final CountDownLatch latch = new CountDownLatch(1);
        Runnable read = () -> {
            try {
                CookieManager mgr = CookieManager.getInstance();
                id[0] = mgr.getCookie(base);
                id[1] = WebSettings.getDefaultUserAgent(ctx);
            } catch (Throwable ignored) {
                // pas d'identité : le POST n'est pas tenté
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // déjà le thread UI : sans ce court-circuit on s'attendrait soi-même ci-dessous jusqu'au timeout.
            read.run();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    read.run();
                } finally {
                    latch.countDown();
                }
            });
            boolean arrive;
            try {
                // Waits at most 4 s for the UI thread. On a timeout or an interrupt there is no
                // identity, and post returns INJOIGNABLE.
                arrive = latch.await(4, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                return null;
            }
            if (!arrive) return null;
        }
        // The user agent is required. Missing cookies become "" so the session checks in post run
        // on a string.
        if (id[1] == null) return null;
        if (id[0] == null) id[0] = "";
        return id;
    }

    static int post(Context ctx, String path, String body) {
        HttpURLConnection c = null;
        try {
            String[] cfg = config(ctx);
            String[] id = identity(ctx, cfg[0]);
            if (id == null) return INJOIGNABLE;
            // Without both cookies the request is never sent; the caller gets SANS_SESSION (-1).
            boolean sessionVive = id[0].contains("home_session=")
                    && id[0].contains("home_device=");
            if (!sessionVive) {
                return SANS_SESSION;
            }
            byte[] raw = body.getBytes(StandardCharsets.UTF_8);
            c = (HttpURLConnection) new URL(cfg[0] + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Redirects are not followed, so a 3xx comes back as the status itself.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cookie", id[0]);
            c.setRequestProperty("User-Agent", id[1] + " " + cfg[1]);
            c.setRequestProperty("X-Requested-With", ctx.getPackageName());
            // Content-Length is the UTF-8 byte count, not the char count.
            c.setFixedLengthStreamingMode(raw.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(raw);
            }
            // Any HTTP status is passed through as is; every exception maps to INJOIGNABLE.
            return c.getResponseCode();
        } catch (Throwable ex) {
            return INJOIGNABLE;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
