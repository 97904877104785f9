/*
 * Stand-in for Google Play Games services' Games entry point (com.google.android.gms.games); the service can't
 * be had here. Only the members the game uses. Achievements and leaderboard scores are recorded in the app's
 * private preferences ("gms_games_standin"); the UI calls give an Intent for StandInGamesActivity, which lists
 * them. Like the service, every call needs a connected client.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

/** Achievements, leaderboards and sign-out. */
public final class Games {
    static final String RECORDS = "gms_games_standin";
    static final String ACHIEVEMENT_UNLOCKED = "achievement.unlocked.";
    static final String ACHIEVEMENT_STEPS = "achievement.steps.";
    static final String LEADERBOARD_SCORE = "leaderboard.score.";

    private Games() {
    }

    public static void signOut(GoogleApiClient client) {
        records(client);
        GoogleApiClient.setSignedIn(client.getContext(), false);
    }

    static SharedPreferences records(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("not connected");
        }
        return client.getContext().getSharedPreferences(RECORDS, Context.MODE_PRIVATE);
    }

    static Intent screen(GoogleApiClient client, String screen) {
        records(client);
        return new Intent(client.getContext(), StandInGamesActivity.class)
                .putExtra(StandInGamesActivity.EXTRA_SCREEN, screen);
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static void unlock(GoogleApiClient client, String id) {
            records(client).edit().putBoolean(ACHIEVEMENT_UNLOCKED + id, true).commit();
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            SharedPreferences records = records(client);
            records.edit().putInt(ACHIEVEMENT_STEPS + id, records.getInt(ACHIEVEMENT_STEPS + id, 0) + numSteps).commit();
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return screen(client, StandInGamesActivity.SCREEN_ACHIEVEMENTS);
        }
    }

    public static final class Leaderboards {
        private Leaderboards() {
        }

        /** Keeps the player's best (highest) score. */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            SharedPreferences records = records(client);
            if (!records.contains(LEADERBOARD_SCORE + leaderboardId)
                    || records.getLong(LEADERBOARD_SCORE + leaderboardId, 0) < score) {
                records.edit().putLong(LEADERBOARD_SCORE + leaderboardId, score).commit();
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return screen(client, StandInGamesActivity.SCREEN_LEADERBOARDS);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return screen(client, StandInGamesActivity.SCREEN_LEADERBOARDS)
                    .putExtra(StandInGamesActivity.EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    }
}
