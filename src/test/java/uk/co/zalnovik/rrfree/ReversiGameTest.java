/*
 * Drives whole games through ReversiActivity as a returning player would. Each test may first
 * write a save file, then starts the Activity, waits for the board to unlock, and taps squares,
 * presses D-pad keys or clicks buttons while stepping the looper until animations and CPU searches
 * finish. Checks read both the engine and the screen's texts and panels, covering the path from
 * input through engine to display. Lifecycle tests destroy and restart or recreate the Activity to
 * follow a game through saving and restoring.
 */
package uk.co.zalnovik.rrfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The game jobs through the game's Activity, as a returning user plays them.
@RunWith(RobolectricTestRunner.class)
public class ReversiGameTest {

    // Black wipes white out with the ninth move, 46
    private static final int[] WIPEOUT = {34, 33, 32, 24, 15, 64, 74, 35};
    // After black's 41 white has no move, so black moves again
    private static final int[] WHITE_PASSES = {34, 33, 32, 22, 43, 31, 11, 35, 21, 53};

    /**
     * start() replaces both fields, so after a restart they refer to the new Activity and its
     * board.
     */
    private ActivityController<ReversiActivity> mGame;
    private ReversiGridView mBoard;

    @Before
    public void returningUser() {
        Screen.returningUser();
    }

    @After
    public void close() {
        // A test that fails before calling start has no Activity to close.
        if (mGame != null)
            mGame.pause().stop().destroy();
    }

    /**
     * Binds the promo service, starts the Activity and waits up to 500 steps for play to unlock; a
     * save written earlier by Screen.saved is picked up by this start.
     */
    private void start() {
        mGame = Screen.start();
        mBoard = Screen.board(mGame);
        Screen.stepUntil(() -> !mBoard.isBoardLocked(), 500);
    }

    private String text(int id) {
        return ((TextView) mGame.get().findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return mGame.get().findViewById(id);
    }

    // Waits for the CPU's search thread, which clears the abandon flag as it starts; its result is then queued
    private void searchEnded() throws ReflectiveOperationException, InterruptedException {
        // The thread field is private, so it is read by reflection; joining blocks until the
        // search ends, leaving its reply queued on the looper but not yet played.
        Field thread = ReversiGridView.class.getDeclaredField("m_currentAIThread");
        thread.setAccessible(true);
        ((Thread) thread.get(mBoard)).join();
    }

    private int[] history() {
        // The square of each move played so far, in order.
        int[] moves = new int[mBoard.eng_getCurrentMoveInHistory()];
        for (int i = 0; i < moves.length; i++)
            moves[i] = mBoard.eng_getMoveFromHistory(i)[0];
        return moves;
    }

    @Test
    public void startShowsTheOpeningWithBlackToMove() {
        start();

        // White starts on 44 and 55, black on 45 and 54; square 44 shows its disc as a floater
        // image.
        assertEquals(1, mBoard.eng_getPieceOnBoard(44));
        assertEquals(1, mBoard.eng_getPieceOnBoard(55));
        assertEquals(0, mBoard.eng_getPieceOnBoard(45));
        assertEquals(0, mBoard.eng_getPieceOnBoard(54));
        assertTrue(mBoard.getSquare(44).floaterImageID >= 0);
        assertEquals("2", text(R.id.score_black));
        assertEquals("2", text(R.id.score_white));
        assertEquals(0, mBoard.eng_getCurrentPlayer());
        // The side to move has the highlighted panel, and undo stays hidden with nothing to take
        // back.
        assertNotNull(view(R.id.info_black).getBackground());
        assertNull(view(R.id.info_white).getBackground());
        assertEquals(View.INVISIBLE, view(R.id.undo).getVisibility());
        // The link's first child holds the version text and one other view.
        ViewGroup link = (ViewGroup) ((ViewGroup) view(R.id.privacy_link)).getChildAt(0);
        assertEquals("v 1.622", ((TextView) link.getChildAt(0)).getText().toString());
        assertEquals(2, link.getChildCount());
    }

    @Test
    public void tappedMoveFlipsAndUpdatesScoresAndMarker() {
        start();

        // 11 is not a legal opening move, so the tap records nothing.
        Screen.tap(mBoard, 11);
        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());

        Screen.tap(mBoard, 34);
        long tapped = SystemClock.uptimeMillis();
        // The engine already holds both black discs while square 44 is still animating its flip.
        assertEquals(0, mBoard.eng_getPieceOnBoard(34));
        assertEquals(0, mBoard.eng_getPieceOnBoard(44));
        assertTrue(mBoard.getSquare(44).beingAnimated);

        // twelve flip frames of 80 ms
        Screen.stepUntil(() -> mBoard.getViewAccessMode() == ReversiGridView.MODE_GAMEPLAY, 500);
        // Twelve frames of 80 ms make 960 ms; stepping the clock 10 ms at a time adds some slack,
        // so anything under 1100 passes.
        long flip = SystemClock.uptimeMillis() - tapped;
        assertTrue("flip ran " + flip + " ms", flip >= 960 && flip < 1100);
        // Once the flip ends the scores read 4 to 1 and the highlight moves to white's panel.
        assertEquals("4", text(R.id.score_black));
        assertEquals("1", text(R.id.score_white));
        assertNull(view(R.id.info_black).getBackground());
        assertNotNull(view(R.id.info_white).getBackground());
    }

    @Test
    public void cpuRepliesFromItsSearchThread() {
        start();
        View thinking = view(R.id.thinking);

        Screen.tap(mBoard, 34);
        // The thinking indicator shows while the CPU searches; settle then steps until its reply
        // has been played and animated.
        Screen.stepUntil(() -> thinking.getVisibility() == View.VISIBLE, 500);
        Screen.settle(mBoard);

        assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
        // Move index 1 was played by white, the CPU; black is to move, the indicator is hidden and
        // the score texts match the engine.
        assertEquals(1, mBoard.eng_getMoveFromHistory(1)[1]);
        assertEquals(0, mBoard.eng_getCurrentPlayer());
        assertEquals(View.INVISIBLE, thinking.getVisibility());
        int[] scores = mBoard.eng_getScore();
        assertEquals(String.valueOf(scores[0]), text(R.id.score_black));
        assertEquals(String.valueOf(scores[1]), text(R.id.score_white));
    }

    @Test
    public void dpadMovesTheSelectorInsideTheBoardAndPlays() {
        start();
        mBoard.requestFocus();
        ReversiActivity activity = mGame.get();

        // Five presses up end on row 1 rather than leaving the board; three down then reach row 4,
        // in column 4.
        for (int i = 0; i < 5; i++)
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(1, mBoard.m_selectorY);
        for (int i = 0; i < 3; i++)
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(4, mBoard.m_selectorX);
        assertEquals(4, mBoard.m_selectorY);
        // The selector is on 44, an occupied square, so centre plays nothing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());

        // Row 3, column 4 is square 34, a legal move, which centre plays for black.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(0, mBoard.eng_getPieceOnBoard(34));
        assertEquals(1, mBoard.eng_getCurrentMoveInHistory());
    }

    @Test
    public void hintFadesTheSuggestedDiscAndMarksItsSquare() {
        start();

        view(R.id.hint).performClick();
        // The hint appears only once a square has been chosen, so the test waits for one.
        Screen.stepUntil(() -> mBoard.m_hintSquare != -1, 500);
        long shown = SystemClock.uptimeMillis();
        int hint = mBoard.m_hintSquare;
        // The hinted disc is only shown: the engine square stays empty while its floater animates.
        assertEquals(2, mBoard.eng_getPieceOnBoard(hint));
        assertTrue(mBoard.getSquare(hint).floaterImageID >= 0);
        assertTrue(mBoard.getSquare(hint).beingAnimated);

        // four fades of 800 ms, then a pause of 1600 ms
        Screen.settle(mBoard);
        // Four 800 ms fades and a 1600 ms pause make 4800 ms; the bound of 5000 allows for
        // stepping.
        long shownFor = SystemClock.uptimeMillis() - shown;
        assertTrue("hint ran " + shownFor + " ms", shownFor >= 4800 && shownFor < 5000);
        // Afterwards the hint square is still remembered and shows its base image, and no move has
        // been played.
        assertEquals(hint, mBoard.m_hintSquare);
        assertEquals(-1, mBoard.getSquare(hint).floaterImageID);
        assertTrue(mBoard.getSquare(hint).baseImageID >= 0);
        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());

        // Tapping the hinted square plays it for black and clears the hint.
        Screen.tap(mBoard, hint);
        assertEquals(-1, mBoard.m_hintSquare);
        assertEquals(0, mBoard.eng_getPieceOnBoard(hint));
    }

    @Test
    public void undoTakesBackTheMoveWithTheCpuReply() throws Exception {
        start();
        View thinking = view(R.id.thinking);
        Screen.tap(mBoard, 34);
        Screen.stepUntil(() -> thinking.getVisibility() == View.VISIBLE, 500);
        // After the join the CPU's reply is queued but not yet played.
        searchEnded();

        // while the CPU's move is still to be played, undo hides the thinking and takes back the move
        view(R.id.undo).performClick();
        assertEquals(View.INVISIBLE, thinking.getVisibility());
        Screen.settle(mBoard);
        // Once settled, neither black's 34 nor the queued reply is in the history.
        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());

        // This time the CPU reply completes, so undo becomes visible.
        Screen.tap(mBoard, 34);
        Screen.settle(mBoard);
        assertEquals(View.VISIBLE, view(R.id.undo).getVisibility());

        // One undo takes back the CPU reply together with black's move, back to the opening with
        // undo hidden again.
        view(R.id.undo).performClick();

        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(0, mBoard.eng_getCurrentPlayer());
        assertEquals("2", text(R.id.score_black));
        assertEquals(View.INVISIBLE, view(R.id.undo).getVisibility());
    }

    @Test
    public void finishedGameShowsTheResultAndANewGameStarts() throws IOException {
        // Restores eight saved moves with the human as black; black's 46 then takes white's last
        // discs, so the game is over as soon as the tap is handled.
        Screen.saved(2, WIPEOUT);
        start();

        Screen.tap(mBoard, 46);
        assertTrue(mBoard.isGameOver());
        // The result text arrives later, within 1000 steps.
        Screen.stepUntil(() -> text(R.id.result).length() > 0, 1000);
        assertEquals(mGame.get().getString(R.string.result_win), text(R.id.result));
        assertFalse(mGame.get().GetAIFNET_AreWeAtStartOfApp());

        // New Game clears the history, the result text and the scores at once.
        view(R.id.new_game).performClick();
        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());
        assertEquals("", text(R.id.result));
        assertEquals("2", text(R.id.score_white));
    }

    @Test
    public void leavingSavesTheGameAndTheNextStartRestoresIt() {
        start();
        Screen.tap(mBoard, 34);
        // left while the flip runs
        mGame.pause().stop().destroy();
        // The restart restores 34 even though its flip had not finished.
        start();
        assertEquals(34, history()[0]);

        // Settling lets the CPU reply, so two moves are saved when the Activity is closed again.
        Screen.settle(mBoard);
        int[] played = history();
        mGame.pause().stop().destroy();

        // The third start must show the same two moves with black to move.
        start();

        assertEquals(2, played.length);
        assertEquals(played[0], history()[0]);
        assertEquals(played[1], history()[1]);
        assertEquals(0, mBoard.eng_getCurrentPlayer());
    }

    @Test
    public void recreatedScreenKeepsTheGameInPlay() {
        start();
        Screen.tap(mBoard, 34);
        Screen.settle(mBoard);

        // Recreating replaces the views, so the board is looked up again; the game keeps its two
        // moves and stays unlocked.
        mGame.recreate();
        mBoard = Screen.board(mGame);

        assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
        assertFalse(mBoard.isBoardLocked());
    }

    @Test
    public void saveOfANewerVersionIsRefused() throws IOException {
        // A save whose version byte is 3, where the other tests write 2, loads no moves.
        Screen.saved(3, WIPEOUT);
        start();

        assertEquals(0, mBoard.eng_getCurrentMoveInHistory());
    }

    @Test
    public void cpuWithNoMoveIsPassedOver() throws IOException {
        Screen.saved(2, WHITE_PASSES);
        start();

        // Black's 41 leaves white without a move, so black moves again: eleven moves, game not
        // over, no thinking shown.
        Screen.tap(mBoard, 41);
        Screen.settle(mBoard);

        assertEquals(11, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(0, mBoard.eng_getCurrentPlayer());
        assertFalse(mBoard.isGameOver());
        assertEquals(View.INVISIBLE, view(R.id.thinking).getVisibility());
    }
}
