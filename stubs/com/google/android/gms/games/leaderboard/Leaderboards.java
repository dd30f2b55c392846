/*
 * Stand-in for Google Play games' leaderboards: keeps the best score submitted to each
 * leaderboard id in memory, in place of the server.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.example.games.basegameutils.ApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Leaderboards {
    private final Map<String, Long> best = new HashMap<String, Long>();

    public interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    /**
     * The client is ignored, so scores are kept even when nobody is signed in, unlike the real
     * call, which needs a connected client.
     */
    public void submitScore(ApiClient client, String leaderboardId, long score) {
        Long old = best.get(leaderboardId);
        if (old == null || score > old) {
            best.put(leaderboardId, score);
        }
    }

    public Intent getLeaderboardIntent(ApiClient client, String leaderboardId) {
        return new Intent(Intent.ACTION_VIEW).putExtra("leaderboard_id", leaderboardId);
    }

    /** Answers with the best score held for the id, or with no score when none was submitted. */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(ApiClient client,
            String leaderboardId, int span, int collection) {
        final Long score = best.get(leaderboardId);
        final LoadPlayerScoreResult result = new LoadPlayerScoreResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public LeaderboardScore getScore() {
                return score == null ? null : () -> score;
            }
        };
        return new PendingResult<LoadPlayerScoreResult>() {
            // Returns at once; the real await blocks and must not be called on the main thread.
            public LoadPlayerScoreResult await() {
                return result;
            }

            public LoadPlayerScoreResult await(long time, TimeUnit unit) {
                return result;
            }

            public void cancel() {
            }

            public boolean isCanceled() {
                return false;
            }

            public void setResultCallback(ResultCallback<? super LoadPlayerScoreResult> callback) {
                callback.onResult(result);
            }

            public void setResultCallback(ResultCallback<? super LoadPlayerScoreResult> callback,
                    long time, TimeUnit unit) {
                callback.onResult(result);
            }
        };
    }
}
