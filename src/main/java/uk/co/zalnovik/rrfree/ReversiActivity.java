package uk.co.zalnovik.rrfree;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.aifbase.AIFBase;
import uk.co.zalnovik.fireballUI.GridBaseView_Timer;

// The game's screen: the board, its players' panels and buttons, on the studio's ad and privacy base.
public class ReversiActivity extends AIFBase {

    private static final String SAVE_FILE = "reversi_game.sav";

    private ReversiGridView mBoard;
    private TextView mResultText;
    private View mMoreGames;

    // True until the first game of this run ends
    private boolean mAtStartOfApp = true;

    public ReversiActivity() {
        super(R.layout.activity_reversi);
    }

    @Override
    protected void AfterOnCreate(boolean firstStartup, boolean needToChangeRes) {
        super.AfterOnCreate(firstStartup, needToChangeRes);

        mBoard = findViewById(R.id.board);
        mResultText = findViewById(R.id.result);
        mMoreGames = findViewById(R.id.more_games_root);

        mBoard.initView(mActivityHandler, findViewById(R.id.undo), findViewById(R.id.thinking),
                findViewById(R.id.info_black), findViewById(R.id.info_white),
                findViewById(R.id.score_black), findViewById(R.id.score_white),
                true, false, false, false, 0, 0, IsVersionPaid());

        File saved = new File(getFilesDir(), SAVE_FILE);
        if (saved.exists()) {
            try (FileInputStream in = new FileInputStream(saved)) {
                mBoard.RestoreSavedGame(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        createPrivacyLink(findViewById(R.id.privacy_link), mResultText, false);

        // Recreated for a configuration change, the start-up chain does not run again to unlock play
        if (needToChangeRes)
            showNewNamePopup();

        findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBoard.abandonAISearch();
                mBoard.rewindSingleMove(true);
            }
        });
        findViewById(R.id.hint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBoard.isBoardLocked() && mBoard.isHumanPieceMove())
                    mBoard.findAIMove(true);
            }
        });
        findViewById(R.id.new_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBoard.abandonAISearch();
                mBoard.clearAllDraggingAndAnimation();
                mBoard.setUpNewGame();
                mResultText.setText("");
                refreshBoard();
                startCPUMoveIfDue();
            }
        });
        findViewById(R.id.more_games).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is reused: each slot's tick starts plain, as more_games gives it
                for (int tick : crossPromTick) {
                    findViewById(tick).clearAnimation();
                    ((ImageView) findViewById(tick)).setImageResource(android.R.drawable.checkbox_on_background);
                }
                prepareMoreGamesLayout();
                mMoreGames.setVisibility(View.VISIBLE);
            }
        });
    }

    // The last step of the start-up chain: play begins once the privacy steps have unlocked it
    @Override
    public void showNewNamePopup() {
        super.showNewNamePopup();

        if (!mGameLocked && mBoard.isBoardLocked()) {
            mBoard.unlockBoard();
            refreshBoard();
            if (mBoard.isAIMove())
                mBoard.postDelayed(mStartCPUMove, 80);
        }
    }

    // Ads are ready once the privacy steps are through: the banner need not wait for the promo service (777)
    @Override
    protected void InitAdAndAnalyticsStuff_AfterPrivacyPopup() {
        super.InitAdAndAnalyticsStuff_AfterPrivacyPopup();
        GetAds(findViewById(R.id.ad_container));
    }

    private void refreshBoard() {
        if (mBoard.getSizeSet())
            mBoard.refreshBoardState(false);
    }

    private void startCPUMoveIfDue() {
        if (!mBoard.isBoardLocked() && !mBoard.isGameOver() && mBoard.isAIMove())
            mBoard.findAIMove(false);
    }

    // When play begins with the CPU to move, its move is drawn on the board, so its search waits, a frame at a time, for the board's first layout
    private final Runnable mStartCPUMove = new Runnable() {
        @Override
        public void run() {
            if (mBoard.getSizeSet())
                startCPUMoveIfDue();
            else
                mBoard.postDelayed(this, 80);
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case ReversiGridView.MESSAGE_REVERSI_AI_MOVE_FOUND:
                mBoard.playAIMove();
                break;

            case GridBaseView_Timer.MESSAGE_ANIMATION_COMPLETE_FRAME:
                // The CPU's search took the board's focus: a human to move gets the D-pad selection back
                if (mBoard.isHumanPieceMove())
                    mBoard.resetDpadSelection();
                startCPUMoveIfDue();
                break;

            case GridBaseView_Timer.MESSAGE_ANIMATION_COMPLETE_ALPHA:
                mBoard.resetAfterHint();
                break;

            case ReversiGridView.MESSAGE_REVERSI_PIECE_SFX:
                PlayButtonSFX();
                break;

            case ReversiGridView.MESSAGE_REVERSI_GAME_OVER:
                showResult();
                mAtStartOfApp = false;
                attemptShowInterstitial(false, false, false, 1);
                break;

            case 777:
                // The special banner mode is known now: in mode 1 no banner replaces the one from the start
                killAdViews(false);
                SetupBannerAd(findViewById(R.id.ad_container));
                attemptShowInterstitial(true, true, false, 0);
                break;
        }

        return false;
    }

    private void showResult() {
        int result;

        if (!mBoard.isSinglePlayerGame())
            result = mBoard.getWinner() == 0 ? R.string.result_black_wins : mBoard.getWinner() == 1 ? R.string.result_white_wins : R.string.result_draw;
        else if (mBoard.userWonVsAI())
            result = R.string.result_win;
        else if (mBoard.userLostVsAI())
            result = R.string.result_loss;
        else
            result = R.string.result_draw;

        mResultText.setText(result);
    }

    @Override
    public void onBackPressed() {
        if (mMoreGames.getVisibility() == View.VISIBLE) {
            mMoreGames.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        SaveAppSettings();

        File saved = new File(getFilesDir(), SAVE_FILE);
        // The engine already holds a move whose animation still runs, so only a finished game leaves no save
        if (!mBoard.isGameOver()) {
            try (FileOutputStream out = new FileOutputStream(saved)) {
                // A save that fails part-way leaves no torn file to restore
                if (!mBoard.SaveCurrentGame(out))
                    saved.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            saved.delete();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mBoard.cleanUpGridBaseView();
        super.onDestroy();
    }

    @Override
    public void SaveAppSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        saveSettings_Base(editor);
        editor.commit();
    }

    @Override
    public boolean DoPrivacyPolicy() { return true; }

    @Override
    public int Get_AdContainerID() { return R.id.ad_container; }

    // Placeholder ad unit and app ids: the ad SDKs are stand-ins here
    @Override
    public String Get_BannerID() { return "rrfree-banner"; }

    @Override
    public String Get_BannerID_Amazon() { return "rrfree-banner-amazon"; }

    @Override
    public String Get_InterstitialID() { return "rrfree-interstitial"; }

    @Override
    public String Get_InterstitialID_Amazon() { return "rrfree-interstitial-amazon"; }

    @Override
    public String Get_AdmobBannerID() { return "rrfree-admob-banner"; }

    @Override
    public String Get_AdmobInterstitialID() { return "rrfree-admob-interstitial"; }

    @Override
    public String Get_BannerID_GP_MediumTablet() { return "rrfree-banner-tablet"; }

    @Override
    public String Get_VungleAppID() { return "rrfree-vungle"; }

    @Override
    public String Get_Analytics_TrackingID() { return "rrfree-analytics"; }

    @Override
    public String Get_Analytics_SampleRate() { return "100.0"; }

    @Override
    public boolean Get_TargettingChildren() { return false; }

    @Override
    public boolean GetLargeAdsOk() { return false; }

    @Override
    public boolean GetAppAboutToShowCrossPromotionScreen() { return false; }

    @Override
    public boolean GetAIFNET_AreWeAtStartOfApp() { return mAtStartOfApp; }

    @Override
    public int GetAIFNET_Default_Pop() { return 100; }

    @Override
    public int GetAIFNET_Default_StartPop() { return 100; }

    // This free build has no licence to check
    @Override
    public boolean NeedsLicenceCheck() { return false; }
}
