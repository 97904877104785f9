package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Play Games commands through the page, against the stand-in client and its screens (stubs/java/com/google/android/gms). */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesCommandsTest {
    @Test
    public void signInRecordsScreensAndTheActivityHooks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Dot dot = DotHost.launch(true);
        // The sign-in screen opens for a result; back leaves the player signed out, its button signs in.
        assertEquals("[]", command(dot, "signInGPGService{\"callback\":1}"));
        DotHost.tap(screen("signIn"), null);
        assertEquals("[callCallback(1, { \"isConnected\":false});]", DotHost.replies().toString());
        command(dot, "signInGPGService{\"callback\":2}");
        DotHost.tap(screen("signIn"), "Sign in");
        assertEquals("[callCallback(2, { \"isConnected\":true});]", DotHost.replies().toString());

        command(dot, "unlockAchievementGPGService{\"id\":\"first\"}");
        command(dot, "incrementAchievementGPGService{\"id\":\"steps\",\"numSteps\":2}");
        command(dot, "submitScoreGPGService{\"id\":\"board\",\"score\":700}");
        // The TreeMap sorts the keys so the map's text is fixed; one increment of 2 leaves steps
        // at 2.
        assertEquals("{achievement.steps.steps=2, achievement.unlocked.first=true, leaderboard.score.board=700}",
                new TreeMap<String, Object>(app.getSharedPreferences("gms_games_standin", Context.MODE_PRIVATE).getAll()).toString());
        command(dot, "openAchievementUIGPGService{}");
        screen("achievements");
        command(dot, "openAllLeaderboardsUIGPGService{}");
        screen("leaderboards");
        command(dot, "openLeaderboardUIGPGService{\"id\":\"board\"}");
        // The single leaderboard opens the same leaderboards screen, told which board by the
        // leaderboardId extra.
        assertEquals("board", screen("leaderboards").getStringExtra("leaderboardId"));

        // Stopping the game disconnects, starting it connects again; signed out, nothing is recorded.
        DotHost.dot.pause().stop();
        assertEquals("[callCallback(3, { \"isConnected\":false});]", command(dot, "isConnectedGPGService{\"callback\":3}"));
        DotHost.dot.restart().resume();
        DotHost.settle(200);
        assertEquals("[callCallback(4, { \"isConnected\":true});]", command(dot, "isConnectedGPGService{\"callback\":4}"));
        command(dot, "signOutGPGService{}");
        command(dot, "unlockAchievementGPGService{\"id\":\"second\"}");
        assertEquals("[callCallback(5, { \"isConnected\":false});]", command(dot, "isConnectedGPGService{\"callback\":5}"));
        // Still the three entries from before: unlocking second while signed out recorded nothing.
        assertEquals(3, app.getSharedPreferences("gms_games_standin", Context.MODE_PRIVATE).getAll().size());
    }

    private static String command(Dot dot, String command) {
        return DotHost.command(dot, "nativefn:" + command).toString();
    }

    /** The stand-in's screen Dot started for a result, showing the given part. */
    private static Intent screen(String part) {
        Intent started = DotHost.nextStarted();
        assertEquals(part, started.getStringExtra("screen"));
        return started;
    }
}
