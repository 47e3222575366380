package uk.co.zalnovik.rrfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
        stepUntil(() -> board.getViewAccessMode() == ReversiGridView.MODE_GAMEPLAY && !board.m_aiThinking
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

    // The newest dialog the game shows and still holds, or null: a dialog the game removes closes on a
    // device, though Robolectric's removeDialog leaves it showing
    static Dialog dialog(Activity game) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            for (int id = 700; id < 760; id++)
                if (shown.get(i).isShowing() && shadowOf(game).getDialogById(id) == shown.get(i))
                    return shown.get(i);
        return null;
    }

    // The view with that id in the newest dialog, once one holding it shows
    static View inDialog(Activity game, int id) {
        stepUntil(() -> dialog(game) != null && dialog(game).findViewById(id) != null, 1000);
        return dialog(game).findViewById(id);
    }

    // Serves the promo config of the moment (BASE stands for the server) and a banner image on 127.0.0.1
    static HttpServer servePromo(Supplier<String> config) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().equals("/config.txt")
                    ? config.get().replace("BASE", base).getBytes() : new byte[] {1, 2, 3};
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    // Hands the promo service the intent AIFBase last started it with, its config URL pointed at the server
    static void startPromo(HelperService service, HttpServer server) {
        Intent start = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (intent.hasExtra("uk.co.zalnovik.onlinepromo.DefaultURL"))
                start = intent;
        start.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/config.txt");
        service.onStartCommand(start, 0, 1);
        stepUntil(service::GetAIFNETDownloadedThisSession, 1000);
    }

    // Runs the main looper for a number of steps, 10 ms of clock each
    static void run(int steps) {
        int[] step = {0};
        stepUntil(() -> step[0]++ >= steps, steps + 1);
    }

    // Moves the clock on while nothing animates, then runs what fell due
    static void later(Duration wait) {
        ShadowSystemClock.advanceBy(wait);
        stepUntil(shadowOf(Looper.getMainLooper())::isIdle, 1000);
    }

    // A game saved by an earlier run: human black against the CPU, moves alternating from black
    static void saved(int version, int[] moves) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reversi_game.sav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(version);
            for (int value : new int[] {0, 1, 30, 0, moves.length})
                out.write(ReversiGridView.intToByteArray(value));
            byte[] history = new byte[256];
            for (int i = 0; i < moves.length; i++) {
                history[i * 2] = (byte) moves[i];
                history[i * 2 + 1] = (byte) (i % 2);
            }
            out.write(history);
        }
    }
}
