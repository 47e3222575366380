/*
 * Starts the game as a first-time user, with no preferences stored, runs what the main looper has
 * queued, then prints the board as eight rows of characters, the two score texts, whose move it is
 * and the text of any dialog still showing. The output is only printed, so a change to the screen
 * can't make this test fail.
 */
package uk.co.zalnovik.rrfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts the game's Activity under Robolectric, its host, as a new
 * user would, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReversiStartExample {

    @Test
    public void start() {
        ReversiActivity activity = Robolectric.buildActivity(ReversiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ReversiGridView board = activity.findViewById(R.id.board);
        StringBuilder screen = new StringBuilder("\nBoard (B black, W white, . empty):\n");
        for (int row = 1; row <= 8; row++) {
            for (int col = 1; col <= 8; col++)
                screen.append(".BW".charAt((board.eng_getPieceOnBoard(row * 10 + col) + 1) % 3));
            screen.append('\n');
        }
        screen.append("Black ").append(((TextView) activity.findViewById(R.id.score_black)).getText())
                .append(", White ").append(((TextView) activity.findViewById(R.id.score_white)).getText())
                .append(board.eng_getCurrentPlayer() == 0 ? ", black to move\n" : ", white to move\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            screen.append("Dialog open:").append(texts(dialog.getWindow().getDecorView())).append('\n');
        System.out.println(screen);
    }

    private static String texts(View view) {
        // Collects text depth first: a TextView gives its text in brackets and is not searched
        // further, a ViewGroup joins its children's text, and any other view gives nothing.
        if (view instanceof TextView)
            return " [" + ((TextView) view).getText() + "]";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
