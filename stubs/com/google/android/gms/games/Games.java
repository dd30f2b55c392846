/* Stand-in for Google Play games, which is not served here: the leaderboards are kept in memory. */
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();
}
