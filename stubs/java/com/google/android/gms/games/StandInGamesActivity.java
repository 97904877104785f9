/*
 * Stand-in screen of Google Play Games services (com.google.android.gms.games), which can't be had here: the
 * sign-in screen (a button that signs the user in and returns RESULT_OK; back returns RESULT_CANCELED) and the
 * achievements and leaderboards screens, which list what Games has recorded. Declare it in the manifest.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.TreeMap;

/** Sign-in, achievements and leaderboards screens. */
public class StandInGamesActivity extends Activity {
    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String SCREEN_SIGN_IN = "signIn";
    public static final String SCREEN_ACHIEVEMENTS = "achievements";
    public static final String SCREEN_LEADERBOARDS = "leaderboards";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        layout.addView(text);
        String screen = getIntent().getStringExtra(EXTRA_SCREEN);

        if (SCREEN_SIGN_IN.equals(screen)) {
            text.setText("Sign in to play games");
            Button signIn = new Button(this);
            signIn.setText("Sign in");
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleApiClient.setSignedIn(StandInGamesActivity.this, true);
                    setResult(RESULT_OK);
                    finish();
                }
            });
            layout.addView(signIn);
        } else {
            // One line per record: "name: value", sorted by name.
            String prefix = SCREEN_ACHIEVEMENTS.equals(screen) ? "achievement." : Games.LEADERBOARD_SCORE;
            String leaderboardId = getIntent().getStringExtra(EXTRA_LEADERBOARD_ID);
            if (leaderboardId != null) {
                prefix = Games.LEADERBOARD_SCORE + leaderboardId;
            }
            StringBuilder sb = new StringBuilder();
            Map<String, ?> records = new TreeMap<String, Object>(getSharedPreferences(Games.RECORDS, MODE_PRIVATE).getAll());
            for (Map.Entry<String, ?> e : records.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                }
            }
            text.setText(sb);
        }
        setContentView(layout);
    }
}
