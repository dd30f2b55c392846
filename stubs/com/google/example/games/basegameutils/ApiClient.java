/*
 * Stand-in for the Google Play games client that BaseGameActivity hands out: it only remembers
 * whether the player is signed in.
 */
package com.google.example.games.basegameutils;

public class ApiClient {
    private boolean connected;

    public void connect() {
        // Connects at once, where a real Google API client connects asynchronously.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
