/*
 * Stand-in for the Google Play games sign-in helper, which is not served here. Signing in
 * connects the in-memory ApiClient at once and reports success; there is no account or server.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;

public abstract class BaseGameActivity extends Activity {
    private final ApiClient client = new ApiClient();

    public ApiClient getApiClient() {
        return client;
    }

    public void beginUserInitiatedSignIn() {
        client.connect();
        onSignInSucceeded();
    }

    public void signOut() {
        client.disconnect();
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();
}
