/* Stand-in for a Google Play games leaderboard entry. */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
