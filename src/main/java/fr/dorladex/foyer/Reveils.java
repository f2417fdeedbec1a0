package fr.dorladex.foyer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tient les réveils armés dans les préférences du téléphone.
 *
 * Android oublie les alarmes au redémarrage : la dernière liste connue est gardée
 * ici pour pouvoir les réarmer.
 */
final class Reveils {

    static final String PREFS = "reveils";
    static final String KEY = "items";
    static final String KEY_SNOOZE = "snoozes";

    /** Identifiant réservé aux essais : jamais compté comme déclenché. */
    static final String TEST_ID = "test";
    static final String ACTION_FIRE = "fr.dorladex.foyer.REVEIL";
    static final String ACTION_STOP = "fr.dorladex.foyer.REVEIL_STOP";
    static final String ACTION_SNOOZE = "fr.dorladex.foyer.REVEIL_SNOOZE";
    /** Annonce à la page que la sonnerie s'est arrêtée. */
    static final String ACTION_FIN = "fr.dorladex.foyer.REVEIL_FIN";

    /** Dix minutes. */
    static final long SNOOZE_MS = 10 * 60_000L;
    static final String SNOOZE_SUFFIX = "-snooze";

    /** Préfixe des identifiants qui servent tels quels de clé de déclenchement. */
    static final String REMOTE_PREFIX = "signe-";
    /**
     * Nombre de réveils déclenchés dont on garde la trace.
     */
    static final int CLAIMS_KEPT = 40;
    static final String KEY_CLAIMS = "claims";

    private Reveils() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray read(Context context, String key) {
        try {
            // A missing key reads as an empty list. Corrupt JSON is treated the same way rather
            // than throwing.
            return new JSONArray(prefs(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void write(Context context, String key, JSONArray value) {
        // apply writes in the background. claim() uses commit because its write must land before
        // returning.
        prefs(context).edit().putString(key, value.toString()).apply();
    }

    static JSONArray stored(Context context) { return read(context, KEY); }

    /** Combien de réveils attendent encore, dans le futur, selon cette liste locale. */
    static int pending(Context context) {
        JSONArray list = stored(context);
        long now = System.currentTimeMillis();
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject reveil = list.optJSONObject(i);
            // Entries without "at" count as 0 and are never pending.
            if (reveil != null && reveil.optLong("at", 0) > now) count++;
        }
        return count;
    }

    /**
     * Remplace ce qui est armé par la liste reçue.
     *
     * On remplace au lieu de fusionner : un réveil retiré de la liste est aussi
     * retiré ici. Renvoie le nombre de réveils armés.
     */
    static synchronized int sync(Context context, JSONArray reveils) {
        AlarmManager alarms =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // On enlève d'abord l'ancien paquet, sinon un réveil retiré de la liste
        // sonnerait quand même.
        JSONArray previous = stored(context);
        for (int i = 0; i < previous.length(); i++) {
            JSONObject reveil = previous.optJSONObject(i);
            // Cancellation matches only the id. An id with no live PendingIntent is skipped inside
            // cancel().
            if (reveil != null) cancel(context, alarms, reveil.optString("id", ""));
        }

        JSONArray kept = new JSONArray();
        long now = System.currentTimeMillis();
        // A null list clears every alarm and stores an empty list.
        for (int i = 0; reveils != null && i < reveils.length(); i++) {
            JSONObject reveil = reveils.optJSONObject(i);
            if (reveil == null) continue;
            String id = reveil.optString("id", "");
            long at = reveil.optLong("at", 0);
            // Une heure déjà passée sonnerait immédiatement : on l'écarte.
            if (id.isEmpty() || at <= now) continue;
            String title = reveil.optString("title", "Foyer");
            schedule(context, alarms, id, at, title);
            // Only id, at and title are kept. Any other field in the received object is dropped.
            kept.put(entry(id, at, title));
        }
        write(context, KEY, kept);
        return kept.length();
    }

    /**
     * Remet en place les réveils et les reprises encore à venir, par exemple après
     * un redémarrage, et oublie ceux qui sont passés.
     */
    static synchronized void rearm(Context context) {
        AlarmManager alarms =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // Snoozes are re-armed too, and expired ones are pruned from their own list.
        for (String key : new String[]{KEY, KEY_SNOOZE}) {
            JSONArray stored = read(context, key);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                JSONObject reveil = stored.optJSONObject(i);
                if (reveil == null) continue;
                String id = reveil.optString("id", "");
                long at = reveil.optLong("at", 0);
                if (id.isEmpty() || at <= now) continue;
                schedule(context, alarms, id, at, reveil.optString("title", "Foyer"));
                // The stored object is kept as is, unlike sync(), which rebuilds each entry.
                kept.put(reveil);
            }
            write(context, key, kept);
        }
    }

    static boolean schedule(Context context, AlarmManager alarms, String id, long at, String title) {
        // FLAG_UPDATE_CURRENT with the same id refreshes the extras. The alarm manager then
        // replaces the earlier alarm for that PendingIntent.
        PendingIntent fire = firePending(context, id, title, at, PendingIntent.FLAG_UPDATE_CURRENT);

        // Une alarme de type réveil : Android affiche l'heure du prochain réveil
        // et la déclenche même en économie d'énergie.
        if (canExact(context)) {
            try {
                // This is what the system opens from its next-alarm display, not what rings.
                PendingIntent show = PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), fire);
                // true means the alarm went through setAlarmClock. false means the fallback below,
                // which the system may defer.
                return true;
            } catch (SecurityException ignored) {
            }
        }
        try {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire);
        } catch (Exception battery) {
            // Plain set is the last resort. Its timing is the least exact of the three.
            alarms.set(AlarmManager.RTC_WAKEUP, at, fire);
        }
        return false;
    }

    static void cancel(Context context, AlarmManager alarms, String id) {
        if (id == null || id.isEmpty()) return;
        // Extras are not part of PendingIntent matching, so an empty title and 0 still find the
        // alarm armed with real ones. NO_CREATE returns null when none exists.
        PendingIntent fire = firePending(context, id, "", 0, PendingIntent.FLAG_NO_CREATE);
        if (fire == null) return;
        alarms.cancel(fire);
        // Cancelling the PendingIntent too means later NO_CREATE lookups for this id return null.
        fire.cancel();
    }

    static boolean canExact(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Below API 31, exact alarms need no special permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms();
    }

    private static PendingIntent firePending(Context context, String id, String title,
                                             long at, int flag) {
        Intent trigger = new Intent(context, ReveilReceiver.class)
                .setAction(ACTION_FIRE)
                // L'identifiant porte l'alarme : sans cela, deux réveils auraient le
                // même PendingIntent et le second effacerait le premier.
                .setData(Uri.parse("foyer://reveil/" + Uri.encode(id)))
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("at", at);
        // The data URI already makes intents distinct per id. Two ids whose hash codes collide
        // still get separate alarms.
        return PendingIntent.getBroadcast(context, id.hashCode(), trigger,
                flag | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Rappelle dans dix minutes, sans toucher au réveil d'origine. */
    static synchronized void snooze(Context context, String id, String title) {
        AlarmManager alarms =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Un identifiant fixe : appuyer trois fois ne doit pas armer trois alarmes.
        String snoozeId = id.endsWith(SNOOZE_SUFFIX) ? id : id + SNOOZE_SUFFIX;
        long at = System.currentTimeMillis() + SNOOZE_MS;
        schedule(context, alarms, snoozeId, at, title);

        // On note la reprise pour pouvoir la réarmer après un redémarrage.
        JSONArray snoozes = without(read(context, KEY_SNOOZE), snoozeId);
        snoozes.put(entry(snoozeId, at, title));
        write(context, KEY_SNOOZE, snoozes);
    }

    /**
     * Retire une reprise de la liste dès qu'elle sonne.
     */
    static synchronized void fired(Context context, String id) {
        // Only snooze ids are ever written to KEY_SNOOZE, so other ids have nothing to remove.
        if (id == null || !id.endsWith(SNOOZE_SUFFIX)) return;
        write(context, KEY_SNOOZE, without(read(context, KEY_SNOOZE), id));
    }

    /**
     * Annule les reprises et le réveil d'essai, puis vide la liste des reprises
     * pour qu'un redémarrage ne les fasse pas revenir.
     */
    static synchronized void cancelExtras(Context context) {
        AlarmManager alarms =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JSONArray snoozes = read(context, KEY_SNOOZE);
        for (int i = 0; i < snoozes.length(); i++) {
            JSONObject reveil = snoozes.optJSONObject(i);
            if (reveil != null) cancel(context, alarms, reveil.optString("id", ""));
        }
        // The test alarm is stored in neither list, so it is cancelled by its fixed id.
        cancel(context, alarms, TEST_ID);
        write(context, KEY_SNOOZE, new JSONArray());
    }

    /**
     * Réserve ce réveil pour un seul déclenchement.
     *
     * Renvoie false si le même réveil a déjà sonné. Les essais et les reprises ne
     * sont jamais réservés.
     */
    static synchronized boolean claim(Context context, String id, String title, long at) {
        // These are let through every time and never take a slot in the claims list.
        if (id == null || TEST_ID.equals(id) || id.endsWith(SNOOZE_SUFFIX)) return true;

        // Hors identifiants préfixés, la clé est le titre et la minute prévue.
        if (!id.startsWith(REMOTE_PREFIX)) {
            // Rounded to the nearest minute. An alarm at 90 000 ms gives 1.5, which rounds to 2.
            // Two ids with the same title and minute therefore ring once.
            id = (title == null ? "" : title) + "\0" + Math.round(at / 60000d);
        }

        JSONArray claims = read(context, KEY_CLAIMS);
        for (int i = 0; i < claims.length(); i++) {
            if (id.equals(claims.optString(i, null))) return false;
        }
        JSONArray kept = new JSONArray();
        // Keeps the newest 39 entries, so the list holds at most 40 after the add. With 40 stored,
        // copying starts at index 1.
        for (int i = Math.max(0, claims.length() - (CLAIMS_KEPT - 1)); i < claims.length(); i++) {
            kept.put(claims.optString(i, ""));
        }
        kept.put(id);
        // commit, pas apply : la réservation doit être sur le disque avant que le
        // son ne parte.
        prefs(context).edit().putString(KEY_CLAIMS, kept.toString()).commit();
        return true;
    }

    private static JSONArray without(JSONArray list, String id) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject reveil = list.optJSONObject(i);
            // Entries that are not objects are dropped along with the matching id.
            if (reveil != null && !id.equals(reveil.optString("id", ""))) out.put(reveil);
        }
        return out;
    }

    private static JSONObject entry(String id, long at, String title) {
        JSONObject reveil = new JSONObject();
        try {
            reveil.put("id", id);
            reveil.put("at", at);
            reveil.put("title", title);
        } catch (JSONException ignored) {
        }
        return reveil;
    }
}
