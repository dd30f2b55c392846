/*
 * Drives GameActivity through Robolectric, covering the menu, a driving round, pickups, crashes,
 * the countdown, the result screen with its stored best score, pause, sound, sign-in, back and the
 * system bars. Game time moves only through idle, in whole 10 ms steps of the main looper, so
 * every timing below is a sum of idle calls. The tests steer and brake by setting the pressed
 * state of the buttons, not by touch events, so they only pass while the game reads isPressed on
 * each tick. They also read package-visible fields of the activity directly (hero, cars, coins,
 * times, road0 to road2, speed_x, speed_y, sp, mp). Leaderboards is held in a static field, so
 * scores on the in-memory board outlive a single test, and the tests always work relative to its
 * current best.
 */
package com.ms.games.drivingCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Kept so tests can drive the lifecycle (pause, resume, window focus) of the same activity;
     * relaunch replaces both the controller and the activity.
     */
    ActivityController<GameActivity> controller;
    GameActivity a;

    @Before
    public void launch() {
        // Frames run only as the test's clock reaches them, so animations don't jump the clock,
        // and each frame comes 1 ms after it is asked for, between two MOVE ticks.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // The host's player knows no media of its own: every data source plays for an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        relaunch();
    }

    void relaunch() {
        // setup() runs create, start, resume and visible; the idle that follows lets the first
        // tick and frame run, so views have sizes before any positions are compared.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        a = controller.get();
        idle(10);
    }

    /** Advances the clock a MOVE tick at a time, as frames come between the ticks. */
    void idle(long ms) {
        // Rounds up to whole steps: idle(15) runs two steps (i = 0 and 10), so 20 ms pass; idle(0)
        // runs none.
        for (long i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Starts a round with the cars hidden, so that nothing crashes; with the brake held nothing moves. */
    void startRound(boolean brake) {
        // Pressed before the click, so the first tick already sees the brake; the cars are hidden
        // after it, once the click has set up the round.
        a.findViewById(R.id.btn_break).setPressed(brake);
        click(R.id.btn_start);
        for (ImageView car : a.cars) {
            car.setVisibility(View.GONE);
        }
    }

    /**
     * Matches the top-left corners, so the two views overlap on the next tick as long as both have
     * a size.
     */
    void placeOnHero(View v) {
        v.setX(a.hero.getX());
        v.setY(a.hero.getY());
    }

    long leaderboardBest() {
        // Gives 0 when the board holds no score for the id.
        LeaderboardScore s = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(a.getApiClient(),
                a.getString(R.string.leaderboard_id), 2, 0).await().getScore();
        return s == null ? 0 : s.getRawScore();
    }

    float centreX(View v) {
        // For example, x 100 and width 64 give 132, so lanes can be compared whatever the widths
        // of the views.
        return v.getX() + v.getWidth() / 2f;
    }

    @Test
    public void launchShowsMenuWithFontSoundsAndBanner() {
        assertEquals(View.VISIBLE, visibility(R.id.main));
        assertEquals(View.GONE, visibility(R.id.game));
        assertEquals(View.GONE, visibility(R.id.result));
        // A fresh TextView carries the default typeface, so a different one shows that a custom
        // font was set on mess.
        assertNotEquals(new TextView(a).getTypeface(), ((TextView) a.findViewById(R.id.mess)).getTypeface());
        assertEquals(a.getString(R.string.btn_mute), text(R.id.btn_sound));
        assertTrue(((ViewGroup) a.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);
        assertTrue(a.anim_explode.isRunning());
        assertEquals((int) a.DpToPx(32), a.hero.getLayoutParams().width);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mp).getState());
        assertTrue(a.mp.isLooping());
        assertEquals(0.2f, shadowOf(a.mp).getLeftVolume(), 0);
    }

    @Test
    public void startFromMenuAndResultSetsUpRound() {
        for (int start : new int[] {R.id.btn_start, R.id.btn_start2}) {
            if (start == R.id.btn_start2) {
                // By now 10 + 4100 + 21000 = 25110 ms have passed, beyond the 20 s clock plus the
                // 3 s before the result; the held brake keeps the car from crashing meanwhile.
                idle(21000);
                assertEquals(View.VISIBLE, visibility(R.id.result));
            }
            a.findViewById(R.id.btn_break).setPressed(true);
            click(start);
            idle(10);
            assertEquals(View.VISIBLE, visibility(R.id.game));
            assertEquals(View.GONE, visibility(R.id.main));
            assertEquals("20", text(R.id.txt_time));
            assertEquals(0, a.score);
            float mid = a.findViewById(R.id.all).getWidth() / 2f;
            assertEquals(mid, centreX(a.hero), 1);
            for (int i = 0; i < 3; i++) {
                // Lanes sit 52 dp apart around the middle: i = 0 gives mid - 52 dp, i = 1 gives
                // mid and i = 2 gives mid + 52 dp.
                float lane = mid + (i - 1) * a.DpToPx(52);
                assertEquals(lane, centreX(a.cars.get(i)), 1);
                assertEquals(lane, centreX(a.coins.get(i)), 1);
                assertEquals(lane, centreX(a.times.get(i)), 1);
            }
            // The tiles stack upward, each one placed directly above the one before it.
            assertEquals(a.road0.getY() - a.road1.getHeight(), a.road1.getY(), 0.01);
            assertEquals(a.road1.getY() - a.road2.getHeight(), a.road2.getY(), 0.01);
            assertEquals(1f, a.findViewById(R.id.controls).getAlpha(), 0);
            idle(4100);
            assertEquals(0f, a.findViewById(R.id.controls).getAlpha(), 0);
            // 4110 ms after the start the clock reads 16, so it shows the whole seconds left: 20 -
            // 4.
            assertEquals("16", text(R.id.txt_time));
        }
    }

    @Test
    public void drivingSteersWithSpeedWithinTheRoadAndScrollsTheRoad() {
        startRound(true);
        float mid = a.findViewById(R.id.all).getWidth() / 2f;
        a.findViewById(R.id.btn_right).setPressed(true);
        idle(500);
        // The brake keeps speed_y at 0, and the car does not turn at that speed.
        assertEquals("a stopped car does not steer", mid, centreX(a.hero), 1);

        a.findViewById(R.id.btn_right).setPressed(false);
        a.findViewById(R.id.btn_break).setPressed(false);
        idle(1000);
        assertEquals(a.DpToPx(8), a.speed_y, 0.001);
        a.findViewById(R.id.btn_right).setPressed(true);
        idle(30);
        // Three ticks are enough to reach the sideways cap of 1 dp at top speed, together with a
        // tilt of 3 degrees.
        assertEquals("sideways cap at top speed", a.DpToPx(1), a.speed_x, 0.001);
        assertEquals(3f, a.hero.getRotation(), 0.001);
        idle(3000);
        // The hero must stay within 75 dp of the middle; the half pixel allows for rounding.
        assertTrue(a.hero.getX() + a.hero.getWidth() <= mid + a.DpToPx(75) + 0.5f);
        a.findViewById(R.id.btn_right).setPressed(false);
        a.findViewById(R.id.btn_left).setPressed(true);
        idle(3000);
        assertTrue(a.hero.getX() >= mid - a.DpToPx(75) - 0.5f);

        // Sorted because the tiles change order as they are recycled; they must stay joined, and
        // the lowest one must cover the bottom edge of the screen.
        float[] ys = {a.road0.getY(), a.road1.getY(), a.road2.getY()};
        Arrays.sort(ys);
        float h = a.road0.getHeight();
        assertEquals(ys[0] + h, ys[1], 0.01);
        assertEquals(ys[1] + h, ys[2], 0.01);
        assertTrue(ys[2] <= a.screen_height && ys[2] + h >= a.screen_height);

        float top = a.speed_y;
        a.findViewById(R.id.btn_break).setPressed(true);
        idle(100);
        assertTrue(a.speed_y < top);
    }

    @Test
    public void pickUpsAddScoreAndTimeThenComeBack() {
        startRound(true);
        placeOnHero(a.coins.get(1));
        idle(10);
        // A coin is worth 5 points; the time pickup below adds 10 s, taking the clock from 20 to
        // 30, since with the brake held only 20 ms have passed.
        assertEquals(5, a.score);
        assertEquals(View.GONE, a.coins.get(1).getVisibility());
        placeOnHero(a.times.get(0));
        idle(10);
        assertEquals("30", text(R.id.txt_time));
        assertEquals(View.GONE, a.times.get(0).getVisibility());

        a.findViewById(R.id.btn_break).setPressed(false);
        float y = a.coins.get(1).getY();
        // Waits until the coin's y drops, which means it was moved back above the screen; 1000
        // steps is 10 s of game time, well inside the 30 s clock.
        for (int i = 0; i < 1000 && a.coins.get(1).getY() >= y; i++) {
            y = a.coins.get(1).getY();
            idle(10);
        }
        assertTrue("recycled above the screen", a.coins.get(1).getY() < 0);
        assertEquals(View.VISIBLE, a.coins.get(1).getVisibility());
        assertEquals(View.VISIBLE, a.times.get(0).getVisibility());
    }

    @Test
    public void crashShowsExplosionThenResult() {
        startRound(true);
        a.cars.get(0).setVisibility(View.VISIBLE);
        placeOnHero(a.cars.get(0));
        idle(10);
        assertEquals(View.GONE, a.hero.getVisibility());
        assertEquals(View.GONE, visibility(R.id.btn_play));
        assertEquals(a.getString(R.string.game_over), text(R.id.mess));
        assertEquals(View.VISIBLE, visibility(R.id.mess));
        // The hero is hidden but keeps its position, so the explosion is centred where the crash
        // happened.
        assertEquals(centreX(a.hero), centreX(a.explode), 1);
        // The clock stops at the crash, and the result appears 3 s later: still hidden at 2900 ms,
        // shown at 3000 ms.
        idle(2900);
        assertEquals("20", text(R.id.txt_time));
        assertEquals(View.VISIBLE, visibility(R.id.game));
        idle(100);
        assertEquals(View.VISIBLE, visibility(R.id.result));
    }

    @Test
    public void timeUpStopsTheRoundThenShowsResult() {
        startRound(true);
        idle(20000);
        assertEquals("0", text(R.id.txt_time));
        assertEquals(a.getString(R.string.time), text(R.id.mess));
        // Releasing the brake after time is up checks that the car stays stopped.
        a.findViewById(R.id.btn_break).setPressed(false);
        idle(2900);
        assertEquals(0, a.speed_y, 0);
        assertEquals(View.VISIBLE, visibility(R.id.game));
        idle(100);
        assertEquals(View.VISIBLE, visibility(R.id.result));
    }

    @Test
    public void resultKeepsTheBestScoreAndSendsIt() {
        // Signing in first lets the game send its score to the board; the stored best is put 1000
        // above the board's best, because the board keeps scores from earlier tests.
        click(R.id.btn_sign);
        long best = leaderboardBest() + 1000;
        a.sp.edit().putInt("score", (int) best).commit();
        startRound(true);
        placeOnHero(a.coins.get(1));
        // 23010 ms is 10 ms for the pickup tick, 20 s of clock and 3 s before the result.
        idle(23010);
        assertEquals(View.VISIBLE, visibility(R.id.result));
        assertEquals(a.getString(R.string.score) + " 5", text(R.id.txt_result));
        assertEquals(a.getString(R.string.high_score) + " " + best, text(R.id.txt_high_result));
        assertEquals(best, a.sp.getInt("score", 0));
        // The round scored 5, so the board can only reach best by the game sending the stored high
        // score.
        assertEquals(best, leaderboardBest());
        assertTrue(a.adMob_interstitial != null);
        click(R.id.result);
        assertEquals(View.VISIBLE, visibility(R.id.main));

        // With 3 stored, the round's 5 becomes the new best.
        a.sp.edit().putInt("score", 3).commit();
        startRound(true);
        placeOnHero(a.coins.get(2));
        idle(23010);
        assertEquals(5, a.sp.getInt("score", 0));
        assertEquals(a.getString(R.string.high_score) + " 5", text(R.id.txt_high_result));
        click(R.id.btn_home);
        assertEquals(View.VISIBLE, visibility(R.id.main));
    }

    @Test
    public void pauseFreezesCarsRoadAndClock() {
        startRound(false);
        idle(1500);
        // The same button pauses and resumes.
        click(R.id.btn_play);
        String time = text(R.id.txt_time);
        float road = a.road0.getY();
        float car = a.cars.get(0).getY();
        idle(3000);
        assertEquals(time, text(R.id.txt_time));
        assertEquals(road, a.road0.getY(), 0);
        assertEquals(car, a.cars.get(0).getY(), 0);
        click(R.id.btn_play);
        idle(1000);
        assertNotEquals(time, text(R.id.txt_time));
        assertNotEquals(road, a.road0.getY());

        // Leaving the app freezes the round too, and coming back goes on with it.
        controller.pause();
        time = text(R.id.txt_time);
        road = a.road0.getY();
        idle(30000);
        assertEquals(time, text(R.id.txt_time));
        assertEquals(road, a.road0.getY(), 0);
        controller.resume();
        idle(1000);
        assertNotEquals(time, text(R.id.txt_time));
        assertNotEquals(road, a.road0.getY());
    }

    @Test
    public void soundButtonFlipsMuteAcrossRestartsAndLifecycle() {
        click(R.id.btn_sound);
        assertTrue(a.sp.getBoolean("mute", false));
        assertEquals(a.getString(R.string.btn_sound), text(R.id.btn_sound));
        assertEquals(0f, shadowOf(a.mp).getLeftVolume(), 0);
        // The mute setting holds across pause and resume.
        controller.pause().resume();
        assertEquals(0f, shadowOf(a.mp).getLeftVolume(), 0);

        // A fresh activity reads mute back from preferences.
        relaunch();
        assertEquals(a.getString(R.string.btn_sound), text(R.id.btn_sound));
        assertEquals(0f, shadowOf(a.mp).getLeftVolume(), 0);
        click(R.id.btn_sound);
        assertFalse(a.sp.getBoolean("mute", true));
        assertEquals(a.getString(R.string.btn_mute), text(R.id.btn_sound));
        assertEquals(0.2f, shadowOf(a.mp).getLeftVolume(), 0);
        // Pausing silences the music even when it is not muted, and resuming brings back 0.2.
        controller.pause();
        assertEquals(0f, shadowOf(a.mp).getLeftVolume(), 0);
        controller.resume();
        assertEquals(0.2f, shadowOf(a.mp).getLeftVolume(), 0);
    }

    @Test
    public void signInAndOutFollowTheLabel() {
        click(R.id.btn_sign);
        assertTrue(a.getApiClient().isConnected());
        assertEquals(a.getString(R.string.btn_sign_out), text(R.id.btn_sign));
        click(R.id.btn_sign);
        assertFalse(a.getApiClient().isConnected());
        assertEquals(a.getString(R.string.btn_sign_in), text(R.id.btn_sign));
    }

    @Test
    public void leaderboardSignsInOpensBoardAndTakesHigherScore() {
        // Submitted while signed out, which the in-memory board accepts; the leaderboard click
        // should then copy the higher board score into preferences.
        long higher = leaderboardBest() + 500;
        Games.Leaderboards.submitScore(a.getApiClient(), a.getString(R.string.leaderboard_id), higher);
        click(R.id.btn_leaderboard);
        assertTrue(a.getApiClient().isConnected());
        assertEquals(9999, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertEquals(higher, a.sp.getInt("score", 0));
    }

    @Test
    public void backAndExitLeaveTheRoundAndTheGame() {
        click(R.id.btn_start);
        idle(1500);
        // Back during a round goes to the menu and stops the round: the clock and road stay frozen
        // for 5 s.
        a.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.main));
        String time = text(R.id.txt_time);
        float road = a.road0.getY();
        idle(5000);
        assertEquals(time, text(R.id.txt_time));
        assertEquals(road, a.road0.getY(), 0);
        assertEquals(View.VISIBLE, visibility(R.id.main));

        startRound(true);
        // 23000 ms reaches the result screen; back from there goes to the menu, and back from the
        // menu finishes the activity.
        idle(23000);
        a.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.main));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        relaunch();
        click(R.id.btn_exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void focusAndReappearingBarsHideTheSystemBars() {
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decor = a.getWindow().getDecorView();
        controller.windowFocusChanged(true);
        idle(10);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        // Clearing the flags and sending the change with no idle afterwards checks that the
        // listener on R.id.all hides the bars again straight away.
        decor.setSystemUiVisibility(0);
        a.findViewById(R.id.all).dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }
}
