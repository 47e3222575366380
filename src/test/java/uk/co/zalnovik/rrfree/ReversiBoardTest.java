/*
 * Exercises the board view and its engine inside a game Activity started under Robolectric. Each
 * test begins from the opening position with play unlocked, then drives moves either straight into
 * the engine through play or by tapping squares, and checks pieces, scores, history and whose turn
 * it is. Squares are numbered row times ten plus column, and a piece reads 0 for black, 1 for
 * white and 2 for empty. setUpNewMatch changes who plays which colour before a test replays the
 * same moves, and looks builds a separate view to record which images its settings load.
 */
package uk.co.zalnovik.rrfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The board view's public calls (match set-ups and looks) and the engine's rules, on the game's own board.
@RunWith(RobolectricTestRunner.class)
public class ReversiBoardTest {

    // Black wipes white out, 13 to 0, with its fifth move, 46
    private static final int[] WIPEOUT = {34, 33, 32, 24, 15, 64, 74, 35, 46};

    private ActivityController<ReversiActivity> mGame;
    private ReversiGridView mBoard;

    /**
     * Runs before each test: the stored preferences make the player a returning user, and the wait
     * of up to 500 looper steps means each test starts only once the board is unlocked.
     */
    @Before
    public void start() {
        Screen.returningUser();
        mGame = Screen.start();
        mBoard = Screen.board(mGame);
        Screen.stepUntil(() -> !mBoard.isBoardLocked(), 500);
    }

    /**
     * Takes the Activity through pause, stop and destroy after each test, so every test works on a
     * game it started itself.
     */
    @After
    public void close() {
        mGame.pause().stop().destroy();
    }

    private void play(int... squares) {
        // Each square is played for whichever side the engine says is to move, so a pass needs no
        // special handling; a refused move fails the test with the square in its message.
        for (int square : squares)
            assertTrue("move " + square, mBoard.eng_playUserMove(new int[] {square, mBoard.eng_getCurrentPlayer()}));
    }

    private int[] legalMoves() {
        // The engine returns the count of legal moves for the side to move and keeps the list,
        // which eng_getMoveData then reads entry by entry; element 0 of each entry is the square.
        int[] moves = new int[mBoard.eng_generateLegalMoves()];
        for (int i = 0; i < moves.length; i++)
            moves[i] = mBoard.eng_getMoveData(i)[0];
        return moves;
    }

    @Test
    public void engineRefusesAnythingButALegalMoveOfThePlayerToMove() {
        // From the opening black may play only 34, 43, 56 and 65, and the engine lists them in
        // ascending order.
        assertArrayEquals(new int[] {34, 43, 56, 65}, legalMoves());
        // Refused in turn: the right square for the wrong colour, an occupied square, a square
        // that captures nothing, and squares outside the 8 by 8 area.
        assertFalse(mBoard.eng_playUserMove(new int[] {34, 1}));
        assertFalse(mBoard.eng_playUserMove(new int[] {44, 0}));
        assertFalse(mBoard.eng_playUserMove(new int[] {33, 0}));
        for (int border : new int[] {0, 10, 19, 90, 99})
            assertFalse(mBoard.eng_playUserMove(new int[] {border, 0}));

        // Black's 34 flips 44, giving 4 to 1; 34 is then refused for white because it is taken,
        // and the history holds the one move.
        assertTrue(mBoard.eng_playUserMove(new int[] {34, 0}));
        assertFalse(mBoard.eng_playUserMove(new int[] {34, 1}));
        assertEquals(1, mBoard.eng_getCurrentMoveInHistory());
        assertArrayEquals(new int[] {4, 1}, mBoard.eng_getScore());
    }

    @Test
    public void twoHumansTapAndEveryCapturedLineFlips() {
        // Mode 2 gives both colours to humans, so each tap is a move and no CPU reply comes
        // between them.
        mBoard.setUpNewMatch(2, 30, 0);
        assertTrue(mBoard.isTwoPlayerGame());
        // Black 34, white 33, black 43, white 35, black 24, each left to finish animating before
        // the next tap, leave white to move.
        for (int square : new int[] {34, 33, 43, 35, 24}) {
            Screen.tap(mBoard, square);
            Screen.settle(mBoard);
        }
        assertEquals(1, mBoard.eng_getCurrentPlayer());

        // White's 53 must turn 43, 44 and 54 white, so more than one line is captured in a single
        // move, giving 2 to 8 after six moves.
        Screen.tap(mBoard, 53);
        Screen.settle(mBoard);

        for (int square : new int[] {53, 43, 44, 54})
            assertEquals("square " + square, 1, mBoard.eng_getPieceOnBoard(square));
        assertArrayEquals(new int[] {2, 8}, mBoard.eng_getScore());
        assertEquals(6, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(0, mBoard.eng_getCurrentPlayer());
    }

    @Test
    public void winnerAndResultQueriesFollowWhoPlaysWhichColour() {
        // In the default match the human plays black against the CPU, so black's wipeout is a home
        // win, black (0) is the winner and the user has won.
        play(WIPEOUT);
        assertTrue(mBoard.isGameOver());
        assertEquals(ReversiGridView.EGameHomeWin, mBoard.eng_testGameState());
        assertEquals(0, mBoard.getWinner());
        assertArrayEquals(new int[] {13, 0}, mBoard.eng_getScore());
        assertTrue(mBoard.userWonVsAI());
        assertFalse(mBoard.userLostVsAI());

        // Mode 1 gives black to the CPU, so the same moves now count as the user's loss.
        mBoard.setUpNewMatch(1, 30, 0);
        play(WIPEOUT);
        assertTrue(mBoard.userLostVsAI());
        assertFalse(mBoard.userWonVsAI());

        // With two humans no result is credited to the user against the AI.
        mBoard.setUpNewMatch(2, 30, 0);
        play(WIPEOUT);
        assertFalse(mBoard.userWonVsAI() || mBoard.userLostVsAI() || mBoard.userDrawVsAI());
    }

    @Test
    public void rewindRebuildsThePositionAndANewMoveDropsTheUndoneOnes() {
        mBoard.setUpNewMatch(2, 30, 0);
        play(34, 33, 32);

        // Undoing black's 32 empties that square again while 44 stays white, as white's 33 left
        // it.
        mBoard.eng_rewindSingleMove();
        assertEquals(2, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(0, mBoard.eng_getCurrentPlayer());
        assertEquals(2, mBoard.eng_getPieceOnBoard(32));
        assertEquals(1, mBoard.eng_getPieceOnBoard(44));

        // The new move takes index 2, in place of the undone 32.
        play(43);
        assertEquals(3, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(43, mBoard.eng_getMoveFromHistory(2)[0]);
    }

    @Test
    public void undoAcrossACpuDoubleMoveReturnsToTheHumansTurn() {
        // After white's 13 black has no move, so white moves twice
        play(34, 33, 32, 22, 56, 31, 11, 13);
        // After eight moves white is to move once more, because black had no reply to 13.
        assertEquals(1, mBoard.eng_getCurrentPlayer());
        assertTrue(mBoard.cpuHasHadTwoMovesInARow());
        play(legalMoves()[0]);

        // With true the rewind takes back both CPU moves and black's 11 before them, so history
        // falls from 9 to 6 and black is to move again.
        mBoard.rewindSingleMove(true);

        assertEquals(6, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(0, mBoard.eng_getCurrentPlayer());
    }

    @Test
    public void cpuPlayingBlackMovesFirstInANewGame() {
        // Mode 1 gives black to the CPU, so New Game makes the CPU open: one move, by player 0,
        // and then the human (white) is to move.
        mBoard.setUpNewMatch(1, 30, 0);
        mGame.get().findViewById(R.id.new_game).performClick();
        Screen.settle(mBoard);

        assertEquals(1, mBoard.eng_getCurrentMoveInHistory());
        assertEquals(0, mBoard.eng_getMoveFromHistory(0)[1]);
        assertTrue(mBoard.isHumanPieceMove());
    }

    @Test
    public void demoPlaysCpuAgainstCpuToTheEnd() {
        // Mode -1 is a demo with the CPU on both sides; the wait allows up to 30000 looper steps,
        // 300 seconds of test clock, for a result to appear.
        mBoard.setUpNewMatch(-1, 1, 0);
        assertTrue(mBoard.isDemo());
        mGame.get().findViewById(R.id.new_game).performClick();

        TextView result = mGame.get().findViewById(R.id.result);
        Screen.stepUntil(() -> result.length() > 0, 30000);

        int[] scores = mBoard.eng_getScore();
        // getWinner is 0 when black has more discs, 1 when white has more and 2 on a draw, and the
        // same index picks the result string the screen must show.
        assertEquals(scores[0] > scores[1] ? 0 : scores[0] < scores[1] ? 1 : 2, mBoard.getWinner());
        int expected = new int[] {R.string.result_black_wins, R.string.result_white_wins, R.string.result_draw}[mBoard.getWinner()];
        assertEquals(mGame.get().getString(expected), result.getText().toString());
    }

    @Test
    public void strongerSearchBeatsWeaker() {
        // Each colour takes a turn as the strong side, so the win can't come from moving first.
        for (int strongColour = 0; strongColour < 2; strongColour++) {
            mBoard.setUpNewMatch(-1, 30, 0);
            while (!mBoard.isGameOver()) {
                // The side to move searches at 30 if strong or 1 if weak; Continue is polled until
                // it reports the search done, and the move read from entry -1 is then played.
                mBoard.eng_generateAIMove_Start(mBoard.eng_getCurrentPlayer() == strongColour ? 30 : 1, 0);
                while (!mBoard.eng_generateAIMove_Continue()) {
                }
                assertTrue(mBoard.eng_playUserMove(mBoard.eng_getMoveData(-1)));
            }
            assertEquals(strongColour, mBoard.getWinner());
        }
    }

    // The view with given looks, drawn on a screen that records which images it loads
    private Set<Integer> looks(int boardType, int pieceType, boolean showAids, boolean paid) {
        // Records every drawable id requested through getDrawable(int) while a new view is built,
        // initialised and laid out at 320 by 320; a Resources copy reaches the view through a
        // ContextWrapper and still returns the real images.
        Set<Integer> loaded = new HashSet<>();
        Resources real = mGame.get().getResources();
        Resources recording = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public Drawable getDrawable(int id) {
                loaded.add(id);
                return real.getDrawable(id, null);
            }
        };
        ReversiGridView view = new ReversiGridView(new ContextWrapper(mGame.get()) {
            @Override
            public Resources getResources() {
                return recording;
            }
        }, null);
        // Nulls go where the test needs no callbacks or views; showAids, the board type, the disc
        // type and paid choose the images.
        view.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, showAids, false, false, false, boardType, pieceType, paid);
        view.layout(0, 0, 320, 320);
        return loaded;
    }

    @Test
    public void boardTypeDiscStyleAndAidsChooseTheImages() {
        // Board type 2 loads board_05 when free but board_03 when paid, so paid changes the image
        // a type maps to; with aids off the legal-move highlight is not loaded.
        Set<Integer> free = looks(2, 2, true, false);
        assertTrue(free.contains(R.drawable.board_05));
        assertTrue(free.contains(R.drawable.p_03_b) && free.contains(R.drawable.p_03_w));
        assertTrue(free.contains(R.drawable.highlight_legal_move));
        assertFalse(free.contains(R.drawable.p_b));

        Set<Integer> paid = looks(2, 1, false, true);
        assertTrue(paid.contains(R.drawable.board_03));
        assertTrue(paid.contains(R.drawable.p_alt_w));
        assertFalse(paid.contains(R.drawable.highlight_legal_move));

        assertTrue(looks(7, 3, true, false).contains(R.drawable.board_06));
    }

    @Test
    public void inactiveBoardTakesNoMove() {
        // A view built on its own with the fourth flag set takes no move from a tap, even unlocked
        // and on a legal opening square.
        ReversiGridView editor = new ReversiGridView(mGame.get(), null);
        editor.initView(new Handler(Looper.getMainLooper()), null, null, null, null, null, null, true, false, false, true, 0, 0, false);
        editor.layout(0, 0, 320, 320);
        editor.unlockBoard();

        Screen.tap(editor, 34);

        assertEquals(0, editor.eng_getCurrentMoveInHistory());
    }
}
