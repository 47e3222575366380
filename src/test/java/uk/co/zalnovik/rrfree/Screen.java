package uk.co.zalnovik.rrfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import uk.co.zalnovik.fireballUI.GridSquareBase_Timer;
import uk.co.zalnovik.onlinepromo.HelperService;

// Test helpers: start the game's Activity as the program does, step its looper, tap the board.
final class Screen {

    private Screen() {
    }

    // A returning user who has accepted the privacy policy, so play unlocks at start
    static void returningUser() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("mRunCounter", 1).putBoolean("mPrivacyAccepted", true)
                .putBoolean("mPrivacyShown_US", true).commit();
    }

    static ActivityController<ReversiActivity> start() {
        bindPromoService();
        return Robolectric.buildActivity(ReversiActivity.class).setup();
    }

    // Robolectric connects a bind only to a binder it is given: the promo service's own, as on a device
    static HelperService bindPromoService() {
        HelperService service = Robolectric.buildService(HelperService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HelperService.class), service.onBind(null));
        return service;
    }

    static ReversiGridView board(ActivityController<ReversiActivity> game) {
        return game.get().findViewById(R.id.board);
    }

    // Runs the main looper, 10 ms of clock a step, until done; background threads get time too
    static void stepUntil(BooleanSupplier done, int maxSteps) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int steps = 0; !done.getAsBoolean(); steps++) {
            assertTrue("condition not reached in " + maxSteps + " steps", steps < maxSteps);
            if (looper.isIdle())
                pause();
            else
                looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    private static void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Plays on until a human is to move or the game is over, with every animation and search done
    static void settle(ReversiGridView board) {
        stepUntil(() -> board.getViewAccessMode() == 0 && !board.m_aiThinking
                && shadowOf(Looper.getMainLooper()).isIdle() && (board.isHumanPieceMove() || board.isGameOver()), 5000);
    }

    static void tap(ReversiGridView board, int squareID) {
        GridSquareBase_Timer square = board.getSquare(squareID);
        float x = square.posX + square.sizeX / 2f;
        float y = square.posY + square.sizeY / 2f;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
