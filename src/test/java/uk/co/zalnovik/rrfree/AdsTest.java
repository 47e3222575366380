/*
 * Runs the game's Activity several times in one test over shared preferences, each start modelling
 * the next launch. start closes any running game, binds the promo service, builds the activity and
 * steps it until a dialog appears or the board unlocks. If a config is given, serve points the
 * service at a local server that replies with mConfig, and the clock runs on so the download and
 * the game's reaction finish. Assertions read the view in ad_container, the ids and counters the
 * game stores in its preferences, and the intents it starts.
 */
package uk.co.zalnovik.rrfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.zalnovik.onlinepromo.HelperService;
import uk.co.zalnovik.onlinepromo.PromoActivity;

// The ad and promo jobs through the game's Activity and its promo service, as a returning user meets them.
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The twelve name views of the more-games screen; each one's parent is a slot whose first
     * child holds the icon and the tick.
     */
    private static final int[] SLOT_NAMES = {R.id.CrossPromText01, R.id.CrossPromText02, R.id.CrossPromText03,
            R.id.CrossPromText04, R.id.CrossPromText05, R.id.CrossPromText06, R.id.CrossPromText07,
            R.id.CrossPromText08, R.id.CrossPromText09, R.id.CrossPromText10, R.id.CrossPromText11,
            R.id.CrossPromText12};

    /**
     * Null between runs, so close can be called any number of times.
     */
    private ActivityController<ReversiActivity> mGame;
    private ReversiGridView mBoard;
    /**
     * Bound before the activity is built; serve later tells it which server to fetch from.
     */
    private HelperService mPromo;
    private HttpServer mServer;
    /**
     * Read by the server's supplier on each request, so a later serve changes the reply without a
     * new server.
     */
    private String mConfig;

    @Before
    public void returningUser() {
        Screen.returningUser();
    }

    @After
    public void close() {
        // Pausing, stopping and destroying in lifecycle order lets the game save its settings
        // before the next start or the next test reads them.
        if (mGame != null)
            mGame.pause().stop().destroy();
        mGame = null;
    }

    @After
    public void stopServer() {
        // Tests that never pass a config create no server, hence the null check.
        if (mServer != null)
            mServer.stop(0);
    }

    // Starts the game; once its start-up is through, its promo service downloads this config (null: none)
    private void start(String config) throws IOException {
        // Closing first lets a test call start repeatedly; each call builds a new activity over
        // the same preferences.
        close();
        mPromo = Screen.bindPromoService();
        mGame = Robolectric.buildActivity(ReversiActivity.class).setup();
        mBoard = Screen.board(mGame);
        // Stops at the first dialog, such as the privacy notice or a popup, or when play unlocks,
        // whichever comes first, capped at 500.
        Screen.stepUntil(() -> dialog() != null || !mBoard.isBoardLocked(), 500);
        // With null the service is never started this run, so no config arrives and the server
        // stays out of reach.
        if (config != null)
            serve(config);
        // Runs on so the download and whatever the game does in answer are complete before the
        // test checks.
        Screen.run(250);
    }

    private void serve(String config) throws IOException {
        mConfig = config;
        // The server is created once per test and reused by later launches; only mConfig changes.
        if (mServer == null)
            mServer = Screen.servePromo(() -> mConfig);
        Screen.startPromo(mPromo, mServer);
    }

    // The settings, once the running game has saved its own
    private SharedPreferences.Editor closeAndEdit() {
        close();
        // The game has written its settings on close, so edits made here are what the next start
        // reads.
        return prefs().edit();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String interstitialShown() {
        // The last interstitial id the game stored, or null when none was shown; tests use it as
        // the sign an interstitial appeared.
        return prefs().getString("mLastInterShownID", null);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package makes the game's checks for installed apps see it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private Dialog dialog() {
        return Screen.dialog(mGame.get());
    }

    private View banner() {
        // The banner is the first child of ad_container; null when the game added none.
        return ((ViewGroup) mGame.get().findViewById(R.id.ad_container)).getChildAt(0);
    }

    private static Intent nextStarted() {
        // Each call takes the oldest intent not yet taken, so successive calls see successive
        // launches in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String nextPage() {
        Intent intent = nextStarted();
        return intent == null ? null : intent.getDataString();
    }

    private void endGameAfter(Duration wait) {
        // Lets the board settle and moves the clock on by the given wait before the final tap, so
        // the gap since the last interstitial is exactly controlled.
        Screen.settle(mBoard);
        Screen.later(wait);
        // Taps cell 46, which finishes the game that Screen.saved set up; completion is detected
        // by the result text becoming non-empty.
        Screen.tap(mBoard, 46);
        Screen.stepUntil(() -> ((TextView) mGame.get().findViewById(R.id.result)).length() > 0, 1000);
        Screen.run(50);
    }

    // A more-games slot: its icon with the tick or overlay over it, then its name
    private View slot(String name) {
        // Matching by the shown name keeps tests independent of which slot a game lands in;
        // returns null when no slot shows that name.
        for (int id : SLOT_NAMES)
            if (((TextView) mGame.get().findViewById(id)).getText().toString().equals(name))
                return (View) mGame.get().findViewById(id).getParent();
        return null;
    }

    private static ImageButton icon(View slot) {
        // The icon is the first child of the slot's first child, with the tick beside it as the
        // second child.
        return (ImageButton) ((ViewGroup) ((ViewGroup) slot).getChildAt(0)).getChildAt(0);
    }

    private static ImageView tick(View slot) {
        return (ImageView) ((ViewGroup) ((ViewGroup) slot).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void emailLastAdDataHoldsTheLastBannerAndInterstitialIds() throws IOException {
        // An empty config still connects the service, so the game loads and stores its ad ids.
        start("");
        ViewGroup link = (ViewGroup) ((ViewGroup) mGame.get().findViewById(R.id.privacy_link)).getChildAt(0);
        // The long press opens the privacy menu; its last row sends the last ad data through a
        // share chooser.
        link.getChildAt(1).performLongClick();
        ViewGroup rows = (ViewGroup) Screen.inDialog(mGame.get(), R.id.RootView);
        rows.getChildAt(rows.getChildCount() - 1).performClick();

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the stored banner id and then gives the interstitial id on its own
        // line, each after "placeholder: ".
        assertTrue(text, text.startsWith("Banner: placeholder: " + prefs().getString("mLastBannerLoadedID", null)));
        assertTrue(text, text.contains("\nInter: placeholder: " + interstitialShown()));
    }

    @Test
    public void bannerFillsTheAdContainerAfterThePrivacySteps() throws IOException {
        // Cleared preferences make this a first start, so the privacy dialog comes first and no
        // banner has been added yet.
        prefs().edit().clear().commit();
        start(null);
        assertNull(banner());
        Screen.inDialog(mGame.get(), R.id.YesButton).performClick();
        Screen.stepUntil(() -> !mBoard.isBoardLocked(), 500);

        Screen.run(10);

        // with the promo server out of reach
        assertTrue(banner() instanceof MaxAdView);
        // Without a config the default banner is a MaxAdView, and its stored id starts with
        // "rrfree-banner".
        assertTrue(prefs().getString("mLastBannerLoadedID", "").startsWith("rrfree-banner"));
    }

    @Test
    public void startOfAppInterstitialFromTheSecondStartOn() throws IOException {
        prefs().edit().clear().commit();
        start(null);
        Screen.inDialog(mGame.get(), R.id.YesButton).performClick();
        Screen.stepUntil(() -> !mBoard.isBoardLocked(), 500);
        // Even with the service connected, a first start shows no interstitial.
        serve("");
        Screen.run(250);
        assertNull(interstitialShown());

        start("");
        // The second start, with the same preferences, shows one.
        assertTrue(interstitialShown().startsWith("rrfree-interstitial"));
    }

    @Test
    public void promoConfigSetsTheAdNetworkFromTheNextConnection() throws IOException {
        start("network=2\n");
        // The downloaded network applies from the next start, so this run keeps the default
        // MaxAdView.
        assertTrue(banner() instanceof MaxAdView);

        start("network=2\n");
        assertTrue(banner() instanceof AdView);
        close();
        // After close the stored adNetwork is the downloaded 2.
        assertEquals(2, prefs().getInt("adNetwork", -1));
    }

    @Test
    public void moreGamesShowsTwelveGamesAndOpensTheirStorePages() throws IOException {
        // Value 1 marks chessfree with the "new" overlay and value 2 marks gofree with the "new
        // version" overlay, as the drawables checked below show.
        start("moregames.uk.co.zalnovik.chessfree=1\nmoregames.uk.co.zalnovik.gofree=2\n");
        mGame.get().findViewById(R.id.more_games).performClick();
        assertEquals(View.VISIBLE, mGame.get().findViewById(R.id.more_games_root).getVisibility());
        Set<String> names = new HashSet<>();
        for (int id : SLOT_NAMES)
            names.add(((TextView) mGame.get().findViewById(id)).getText().toString());
        // Twelve distinct names means no game fills two slots.
        assertEquals(12, names.size());

        View reversi = slot("Reversi");
        // Reversi is the game being played: its icon is dimmed to alpha 70 with the tick shown,
        // and tapping it starts nothing.
        assertEquals(70, icon(reversi).getImageAlpha());
        assertEquals(View.VISIBLE, tick(reversi).getVisibility());
        icon(reversi).performClick();
        assertNull(nextStarted());

        View chess = slot("Chess");
        // A game that isn't installed keeps full alpha 255 and carries its overlay.
        assertEquals(255, icon(chess).getImageAlpha());
        assertEquals(R.drawable.icon_overlay_new, shadowOf(tick(chess).getDrawable()).getCreatedFromResId());
        assertNotNull(tick(chess).getAnimation());
        assertEquals(R.drawable.icon_overlay_new_version, shadowOf(tick(slot("Go")).getDrawable()).getCreatedFromResId());
        icon(chess).performClick();
        // The store link carries a referrer naming this game as utm_source.
        assertTrue(nextPage().startsWith("market://details?id=uk.co.zalnovik.chessfree&referrer=utm_source%3DReversi Free"));

        mGame.get().onBackPressed();
        assertEquals(View.GONE, mGame.get().findViewById(R.id.more_games_root).getVisibility());

        // later openings reuse the slots: only the new and new-version games pulse, installed ones show the tick
        for (int opening = 0; opening < 3; opening++) {
            mGame.get().findViewById(R.id.more_games).performClick();
            for (int id : SLOT_NAMES) {
                String name = ((TextView) mGame.get().findViewById(id)).getText().toString();
                // On each reopening only Chess and Go, the two games with moregames entries, have
                // an animation running on their tick view.
                assertEquals(name, name.equals("Chess") || name.equals("Go"), tick((View) mGame.get().findViewById(id).getParent()).getAnimation() != null);
            }
            assertEquals(android.R.drawable.checkbox_on_background, shadowOf(tick(slot("Reversi")).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void paidVersionInstalledNoticeAtStart() throws IOException {
        // With the paid package installed, the start shows a notice and keeps the board locked
        // until Continue is pressed.
        install("uk.co.zalnovik.rr");
        start(null);
        assertEquals(mGame.get().getString(R.string.paid_version_installed),
                ((TextView) Screen.inDialog(mGame.get(), R.id.Text)).getText().toString());
        assertTrue(mBoard.isBoardLocked());

        dialog().findViewById(R.id.ContinueButton).performClick();
        assertFalse(mBoard.isBoardLocked());
    }

    @Test
    public void createNotificationChannelMakesTheRemindersChannel() throws IOException {
        start(null);
        // Called directly; the channel is then looked up by CHANNEL_ID_REMINDER.
        mGame.get().createNotificationChannel();

        NotificationChannel channel = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel(ReversiActivity.CHANNEL_ID_REMINDER);
        assertEquals("Reminders", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void admobBannerForNetwork2AndNoneInSpecialBannerMode1() throws IOException {
        start("network=2\nadmode.banner=1\n");
        // With banner mode 1 the container stays empty; on the next start without it, network 2
        // gives an AdView.
        assertNull(banner());

        start("network=2\n");
        assertTrue(banner() instanceof AdView);
    }

    @Test
    public void endOfGameInterstitialAtLeastAMinuteAfterTheLast() throws IOException {
        // A saved game that one tap ends; the same position is restored before the second launch.
        Screen.saved(2, new int[] {34, 33, 32, 24, 15, 64, 74, 35});
        start("");
        String atStart = interstitialShown();
        // An id unchanged after the game ends means no new interstitial: 50 s after the start one
        // is too soon, while 60 s is enough.
        assertNotNull(atStart);
        endGameAfter(Duration.ofSeconds(50));
        assertEquals(atStart, interstitialShown());

        close();
        Screen.saved(2, new int[] {34, 33, 32, 24, 15, 64, 74, 35});
        start("");
        atStart = interstitialShown();
        endGameAfter(Duration.ofSeconds(60));
        assertNotEquals(atStart, interstitialShown());
    }

    @Test
    public void paidVersionPromoOnPopupCounts4_12_40_100() throws IOException {
        // The store app's package must be installed for the paid-version popup; the test without
        // it gets no popup.
        install("com.android.vending");
        for (int count : new int[] {3, 11, 39, 99}) {
            // Each count is stored one below the target because the start raises it: 3 to 4, 11 to
            // 12, 39 to 40 and 99 to 100. At those counts the popup shows in place of the
            // interstitial.
            closeAndEdit().putInt("mShowPopupAdCount", count).commit();
            start("");
            assertNotNull("popup " + (count + 1), dialog());
            assertEquals(R.drawable.reversi_384,
                    shadowOf(((ImageView) dialog().findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());
            assertNull(interstitialShown());
        }
        // PaidButton opens the paid version's store page; NoButton closes the popup.
        dialog().findViewById(R.id.PaidButton).performClick();
        assertEquals("market://details?id=uk.co.zalnovik.rr", nextPage());
        dialog().findViewById(R.id.NoButton).performClick();
        assertNull(dialog());

        // Stored 4 becomes 5, not a popup count, so the start shows an interstitial and no popup.
        closeAndEdit().putInt("mShowPopupAdCount", 4).commit();
        start("");
        assertNull(dialog());
        assertNotNull(interstitialShown());
    }

    @Test
    public void noPaidVersionPromoWithoutThePlayStore() throws IOException {
        prefs().edit().putInt("mShowPopupAdCount", 3).commit();
        start("");
        assertNull(dialog());
    }

    @Test
    public void promoServicePopupThenItsNewVersionPopup() throws IOException {
        String banner = "banner=1,1,uk.co.zalnovik.chessfree,BASE/banner.png\n";
        start(banner);
        // First start: an interstitial but no promo popup yet.
        assertNotNull(interstitialShown());
        assertNull(nextStarted());

        start(banner);
        // Second start: PromoActivity opens with the banner image and the store page named in the
        // banner entry.
        Intent popup = nextStarted();
        assertNotNull(popup.getStringExtra(PromoActivity.EXTRA_IMAGE));
        assertEquals("market://details?id=uk.co.zalnovik.chessfree", popup.getStringExtra(PromoActivity.EXTRA_TARGET));

        // With a new-version entry as well, the popup has no image and targets this game's own
        // store page.
        start("newversion.1.uk.co.zalnovik.rrfree=56,21,2\n" + banner);
        popup = nextStarted();
        assertNull(popup.getStringExtra(PromoActivity.EXTRA_IMAGE));
        assertEquals("market://details?id=uk.co.zalnovik.rrfree", popup.getStringExtra(PromoActivity.EXTRA_TARGET));
    }

    @Test
    public void readyMessageLeadsToACachedInterstitial() throws IOException {
        start(null);
        // With no config, no interstitial is shown.
        assertNull(interstitialShown());

        serve("");
        // Once the service connects and sends its ready message, the game shows a cached
        // interstitial.
        Screen.run(250);
        assertNotNull(interstitialShown());
    }

    @Test
    public void popupPercentageOver100StopsAdsAndInterstitialMode1StopsCaching() throws IOException {
        // A popup percentage over 100 applies from the next start, after which the stored
        // adNetwork is 0.
        start("param.7=150\n");
        start("");
        close();
        assertEquals(0, prefs().getInt("adNetwork", -1));

        // The last id is removed so a null afterwards means nothing was shown this run.
        closeAndEdit().remove("mLastInterShownID").commit();
        // Interstitial mode 1 stops caching, so no interstitial appears.
        start("admode.interstitial=1\n");
        assertNull(interstitialShown());
    }

    @Test
    public void installedGamesAreDimmedAndLinkToThePaidVersion() throws IOException {
        // Every game that can fill a slot is installed, so every slot is dimmed and shows the
        // tick.
        for (String game : new String[] {"chess", "checkers", "backgammon", "fial", "solitaire", "moveit",
                "stickyblocks", "sudoku", "spades", "hearts", "ginrummy", "go", "euchre", "tictactoe", "gomoku"})
            install("uk.co.zalnovik." + game);
        start(null);
        mGame.get().findViewById(R.id.more_games).performClick();

        int inert = 0;
        for (int id : SLOT_NAMES) {
            View slot = (View) mGame.get().findViewById(id).getParent();
            assertEquals(70, icon(slot).getImageAlpha());
            assertEquals(View.VISIBLE, tick(slot).getVisibility());
            icon(slot).performClick();
            String page = nextPage();
            // The slot for this game itself starts nothing; every other slot opens a store page
            // with a referrer.
            if (page == null)
                inert++;
            else
                assertTrue(page, page.matches("market://details\\?id=uk\\.co\\.zalnovik\\.[a-z]+&referrer=.*"));
        }
        assertEquals(1, inert);
    }
}
