/*
 * Checks the data monitor by driving a static byte counter, TrafficCounters.sBytes, and a clock
 * moved on in 15-minute steps, each ending in a check. onWifi selects Wi-Fi, and tests without it
 * run on mobile data; stopping the activity between checks puts it in the background. Results are
 * read from whether the activity finishes, from events logged under AIFACTORYLOG, and from whether
 * an interstitial is shown after a config download. start waits until play unlocks and the board
 * settles so the first check counts from a running game.
 */
package uk.co.zalnovik.rrfree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import uk.co.zalnovik.onlinepromo.HelperService;

// The data monitor: every quarter of an hour it weighs the app's network use against its limits.
@RunWith(RobolectricTestRunner.class)
public class DataMonitorTest {

    private ActivityController<ReversiActivity> mGame;
    private HelperService mPromo;
    private HttpServer mServer;
    /**
     * Empty by default so the server always has a reply.
     */
    private String mConfig = "";

    @Before
    public void returningUserWithCountedTraffic() {
        Screen.returningUser();
        // The counter is static, so it is reset here to keep one test's traffic out of the next.
        TrafficCounters.sBytes = 0;
    }

    @After
    public void close() {
        if (mGame != null)
            mGame.pause().stop().destroy();
        mGame = null;
    }

    @After
    public void stopServer() {
        if (mServer != null)
            mServer.stop(0);
    }

    private void start() {
        close();
        mPromo = Screen.bindPromoService();
        mGame = Robolectric.buildActivity(ReversiActivity.class).setup();
        ReversiGridView board = Screen.board(mGame);
        Screen.stepUntil(() -> !board.isBoardLocked(), 500);
        Screen.settle(board);
    }

    private void serve(String config) throws IOException {
        mConfig = config;
        if (mServer == null)
            mServer = Screen.servePromo(() -> mConfig);
        Screen.startPromo(mPromo, mServer);
        Screen.run(250);
    }

    // The app uses that many bytes in the next quarter of an hour, which ends with a check
    private void quarterHour(long bytes) {
        // The counter only grows, as a device total would; the check that ends the quarter sees
        // the new total.
        TrafficCounters.sBytes += bytes;
        Screen.later(Duration.ofMinutes(15));
    }

    private boolean ended() {
        return mGame.get().isFinishing();
    }

    private static void onWifi() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Tests that skip this run on the default connection, treated as mobile.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static boolean reported(String event) {
        // Prefix matching ignores any detail logged after the event name.
        return ShadowLog.getLogsForTag("AIFACTORYLOG").stream().anyMatch(log -> log.msg.startsWith("Event: " + event));
    }

    private static String interstitialShown() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("mLastInterShownID", null);
    }

    @Test
    public void heavyUseInTheBackgroundEndsTheApp() {
        onWifi();
        start();
        mGame.pause().stop();

        quarterHour(50_000);
        // First quarter 50,000, under the background limit of 100,000; second 200,000, over it, so
        // the app ends.
        quarterHour(200_000);

        assertTrue(ended());
    }

    // Two checks in a row away from the screen count as the background; a return between them counts as the foreground
    @Test
    public void backgroundLimitIsATenthOfAMegabyteAQuarterHour() {
        onWifi();
        start();
        mGame.pause().stop();
        // The first check after stopping still counts as foreground, so 5,000,000 passes; 99,999
        // in the next is just under 100,000.
        quarterHour(5_000_000);
        assertFalse(ended());
        quarterHour(99_999);
        assertFalse(ended());

        // Returning between checks resets the run: the next check counts as foreground, then
        // 100,000 in the background ends the app, so reaching the limit is enough.
        mGame.restart().start().resume().pause().stop();
        quarterHour(100_000);
        assertFalse(ended());
        quarterHour(100_000);
        assertTrue(ended());
    }

    @Test
    public void heavyMobileUseInTheForegroundEndsTheApp() {
        start();
        // 59,000,000 on mobile keeps running; with 1,000,000 more, 60,000,000 in all, the app
        // ends.
        quarterHour(59_000_000);
        assertFalse(ended());
        quarterHour(1_000_000);
        assertTrue(ended());
    }

    @Test
    public void heavyWifiUseInTheForegroundIsOnlyReported() {
        onWifi();
        start();
        // 70,000,000 on Wi-Fi is only reported as HighDataUsage.
        quarterHour(70_000_000);

        assertFalse(ended());
        assertTrue(reported("HighDataUsage"));
    }

    @Test
    public void promoConfigSetsTheForegroundLimit() throws IOException {
        start();
        // param.31=10 lowers the foreground limit, so 10,000,000 now ends the app where 59,000,000
        // did not without a config.
        serve("param.31=10\n");
        quarterHour(10_000_000);

        assertTrue(ended());
    }

    @Test
    public void heavyForegroundUsePausesInterstitials() throws IOException {
        onWifi();
        start();
        // 20,000,000 pauses interstitials, so none shows after the config arrives; in a new run
        // 19,000,000 does not pause them.
        quarterHour(20_000_000);
        assertTrue(reported("AdsPausedForDataLimit"));
        serve("");
        assertNull(interstitialShown());

        start();
        quarterHour(19_000_000);
        serve("");
        assertNotNull(interstitialShown());
    }
}
