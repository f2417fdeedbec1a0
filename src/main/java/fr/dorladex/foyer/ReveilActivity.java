package fr.dorladex.foyer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/** Ecran plein du reveil, affiche par-dessus l'ecran de verrouillage. */
public class ReveilActivity extends Activity {

    private String id = "reveil";
    private String title = "Réveil Foyer";
    private boolean listening;
    private TextView titleView;

    /** Ferme l'ecran quand la sonnerie s'est arretee ailleurs. */
    private final BroadcastReceiver fin = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent i) {
            // The broadcast alone does not close the screen. It closes only once the service
            // reports that nothing is ringing.
            if (!ReveilService.ringing()) finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 offers activity methods for this; older versions use window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Extras are read before the views are built, so the title shows the alarm's own text.
        read(getIntent());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#0A1020"));
        int pad = dp(28);
        root.setPadding(pad, pad, pad, pad);

        TextView app = new TextView(this);
        app.setText("Foyer");
        app.setTextColor(ReveilService.ACCENT);
        app.setTextSize(18);
        app.setTypeface(Typeface.DEFAULT_BOLD);
        app.setGravity(Gravity.CENTER);
        root.addView(app);

        TextClock clock = new TextClock(this);
        clock.setFormat24Hour("HH:mm");
        // The 12-hour format is also HH:mm, so the clock always shows 24-hour time.
        clock.setFormat12Hour("HH:mm");
        clock.setTextColor(Color.WHITE);
        clock.setTextSize(88);
        clock.setTypeface(Typeface.DEFAULT_BOLD);
        clock.setGravity(Gravity.CENTER);
        root.addView(clock);

        titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.parseColor("#EEF2F8"));
        titleView.setTextSize(24);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(8), 0, dp(40));
        root.addView(titleView);

        Button stop = button("Arrêter", "#3FD27C", "#052E16", v -> {
            // The screen closes at once, without waiting for the receiver to stop the sound.
            sendBroadcast(new Intent(this, ReveilReceiver.class).setAction(Reveils.ACTION_STOP));
            finish();
        });
        root.addView(stop);

        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(14));
        root.addView(new View(this), gap);

        Button snooze = button("Dans 10 minutes", "#1B2540", "#EEF2F8", v -> {
            sendBroadcast(new Intent(this, ReveilReceiver.class).setAction(Reveils.ACTION_SNOOZE)
                    .putExtra("id", id).putExtra("title", title));
            finish();
        });
        root.addView(snooze);

        setContentView(root);
        // Not exported, so other apps cannot close this screen with the end broadcast.
        ContextCompat.registerReceiver(this, fin,
                new IntentFilter(Reveils.ACTION_FIN),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        listening = true;
    }

    /** Un autre reveil reutilise l'ecran deja ouvert. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        read(intent);
        // A reused screen keeps its views, so only the title text is refreshed.
        if (titleView != null) titleView.setText(title);
    }

    private void read(Intent i) {
        if (i == null) return;
        // A missing extra keeps the current value, which starts as "reveil" / "Réveil Foyer".
        if (i.getStringExtra("id") != null) id = i.getStringExtra("id");
        if (i.getStringExtra("title") != null) title = i.getStringExtra("title");
    }

    /** Si le service a deja coupe, ne rien laisser flotter par-dessus l'appareil. */
    @Override protected void onResume() {
        super.onResume();
        if (!ReveilService.ringing()) finish();
    }

    /** Desinscrit le recepteur de fin. */
    @Override protected void onDestroy() {
        if (listening) {
            // The listening flag prevents a second unregister.
            try { unregisterReceiver(fin); } catch (Exception ignored) { }
            listening = false;
        }
        super.onDestroy();
    }

    private Button button(String text, String bg, String fg, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(20);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(Color.parseColor(fg));
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(Color.parseColor(bg));
        bgDrawable.setCornerRadius(dp(22));
        b.setBackground(bgDrawable);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(68)));
        b.setOnClickListener(click);
        return b;
    }

    private int dp(int value) {
        // Example: at density 2.0, dp(28) = 56 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /* Pas de retour arriere : on ne quitte pas un reveil par mégarde. */
    @Override public void onBackPressed() { }
}
