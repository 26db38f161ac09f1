/*
 * Stand-in for Play Games' Games entry points (a sign-in service, not served). The signed-in
 * player's id is the setting games.player (a system property; "g0000000001" when unset). What the
 * game unlocks, increments and submits is kept here, as the Play Games server would keep it; the
 * show intents stand for the screens Play Games would open.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Games {

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class Players {

        public static Player getCurrentPlayer(GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            final String id = System.getProperty("games.player", "g0000000001");
            return new Player() {
                @Override
                public String getPlayerId() {
                    return id;
                }
            };
        }
    }

    public static final class Achievements {

        /** Unlocked achievement ids, and the steps each incremental one has. */
        public static final Set<String> unlocked = new LinkedHashSet<>();
        public static final Map<String, Integer> steps = new LinkedHashMap<>();

        public static void unlock(GoogleApiClient client, String id) {
            if (client.isConnected()) {
                unlocked.add(id);
            }
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            if (client.isConnected()) {
                Integer now = steps.get(id);
                steps.put(id, (now == null ? 0 : now) + numSteps);
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {

        /** The best score submitted to each leaderboard. */
        public static final Map<String, Long> scores = new LinkedHashMap<>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (client.isConnected()) {
                Long best = scores.get(leaderboardId);
                scores.put(leaderboardId, best == null ? score : Math.max(best, score));
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }
    }
}
