/*
 * Checks the promo service against a local HTTP server on a port the OS picks. Serve must run
 * before Start, because the config URL handed to the service carries that port. Start launches and
 * binds the service and gives it a main-looper handler that records every message code into
 * mMessages. Await polls a condition while idling the main looper, so handler messages are
 * delivered during the wait. One test feeds a full config and checks each getter, the new-version
 * popup and the banner flow; the other gets a 404 and checks the defaults.
 */
package uk.co.zalnovik.onlinepromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest {

    /**
     * One server per test, created by Serve and stopped in tearDown.
     */
    private HttpServer mServer;
    /**
     * Message codes in the order the handler receives them; only filled while the main looper is
     * idled.
     */
    private final List<Integer> mMessages = new ArrayList<>();

    // Serves the config at /config.txt (404 when null) and a banner image; returns the base URL.
    private String Serve(String config) throws Exception {
        // Port 0 lets the OS choose a free port, so the real port must be read back from the
        // server's address before building the base URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.start();
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        Respond("/banner.png", new byte[] {1, 2, 3});
        // The token BASE in the config becomes the server's base URL, so a banner entry such as
        // "BASE/banner.png" points at the image this same server returns.
        if (config != null)
            Respond("/config.txt", config.replace("BASE", base).getBytes());
        return base;
    }

    private void Respond(String path, byte[] body) {
        mServer.createContext(path, ex -> {
            // The length sent is the exact body size, so the client reads the whole body and the
            // exchange can be closed right after writing it.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    // Starts the service with AIFBase's extras and the activity handler, as AIFBase does.
    private HelperService Start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelperService.class);
        intent.putExtra("uk.co.zalnovik.onlinepromo.PackageName", "uk.co.zalnovik.rrfree");
        intent.putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6);
        intent.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", url);
        intent.putExtra("uk.co.zalnovik.onlinepromo.TrackerID", "UA-0");
        intent.putExtra("uk.co.zalnovik.onlinepromo.SampleRate", 10.0);
        // The service is created and then receives the intent as a start command with flags 0 and
        // start id 1, before anything binds to it.
        HelperService service = Robolectric.buildService(HelperService.class, intent).create().startCommand(0, 1).get();
        // The handler is set on the instance returned through LocalBinder, which is the instance
        // the test then queries.
        HelperService bound = ((HelperService.LocalBinder) service.onBind(intent)).getService();
        bound.setActivityHandler(new Handler(Looper.getMainLooper(), m -> mMessages.add(m.what)));
        return bound;
    }

    private static boolean Await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds 50 ms apart, about five seconds in all; each round idles the main
        // looper so posted messages reach mMessages. The last check decides the result, so a
        // timeout returns false rather than throwing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    @Test
    public void downloadedConfigAnswersAndReports777() throws Exception {
        String base = Serve("network=2\nparam.7=30\nparam.31=80\nstring.1=hello\n"
                + "moregames.uk.co.zalnovik.chessfree=1\nadmode.banner=1\nadmode.interstitial.28=1\n"
                + "newversion.1.uk.co.zalnovik.rrfree=56,21,3\nbanner=1,1,uk.co.zalnovik.chessfree,BASE/banner.png\n");
        HelperService service = Start(base + "/config.txt");
        // Values are read only once code 777 has reached the handler; until then the config may
        // not be applied.
        assertTrue(Await(() -> mMessages.contains(777)));

        assertTrue(service.GetAIFNETDownloadedThisSession());
        assertEquals(2, service.GetAdNetwork());
        assertEquals(30, service.GetAIFNETParameter(7));
        assertEquals(80, service.GetAIFNETParameter(31));
        assertEquals("hello", service.GetAIFNETStringParameter(1));
        assertEquals(1, service.getMoreGamesSpecialTreatment("uk.co.zalnovik.chessfree"));
        // The banner mode answers 1 here whatever the second argument, while the interstitial mode
        // comes from the entry keyed 28, so 28 gives 1 and 35 gives 0.
        assertEquals(1, service.getSpecialAdMode(true, 35));
        assertEquals(1, service.getSpecialAdMode(false, 28));
        assertEquals(0, service.getSpecialAdMode(false, 35));

        // Listed for Google Play (not Amazon) from run 3 on, for API level 21 and up.
        assertFalse(service.needToShowNewVersionPopup(2, false, 35) || service.needToShowNewVersionPopup(5, true, 35)
                || service.needToShowNewVersionPopup(5, false, 19));
        // Trace for the entry "56,21,3": run 2 is before run 3, the second call asks for the
        // excluded store, and API 19 is below 21, so all three are false. Run 5 on the other store
        // at API 35 meets every condition.
        assertTrue(service.needToShowNewVersionPopup(5, false, 35));
        service.showNewVersionPopup(5, false, 35);
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=uk.co.zalnovik.rrfree", popup.getStringExtra(PromoActivity.EXTRA_TARGET));
        // After showing the popup, the same service no longer reports that it is needed.
        assertFalse(service.needToShowNewVersionPopup(5, false, 35));

        // A promo banner: fetched into the cache, then shown; a tap opens the store page.
        assertEquals(0, service.TestGetBanner(1, 1));
        // Passing true fetches the image into the cache; TestGetBanner goes from 0 to 1 once the
        // fetch is done.
        service.GetBanner(1, 1, true);
        assertTrue(Await(() -> service.TestGetBanner(1, 1) == 1));
        // Only the pair (1, 1) from the banner entry is cached, so both neighbouring keys give 0
        // and their sum is 0.
        assertEquals(0, service.TestGetBanner(1, 2) + service.TestGetBanner(2, 1));
        // Passing false shows the cached banner by starting PromoActivity, whose intent is taken
        // next.
        service.GetBanner(1, 1, false);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity is built from the very intent the service started, so it shows the extras
        // set above.
        PromoActivity activity = Robolectric.buildActivity(PromoActivity.class, popup).setup().get();
        activity.findViewById(uk.co.zalnovik.rrfree.R.id.promo_image).performClick();
        assertEquals("market://details?id=uk.co.zalnovik.chessfree",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedDownloadLeavesEverythingUnset() throws Exception {
        HelperService service = Start(Serve(null) + "/config.txt");
        // Without a config the service never posts 777, and Await gives false after its full wait.
        assertFalse(Await(() -> mMessages.contains(777)));

        assertFalse(service.GetAIFNETDownloadedThisSession());
        // Defaults when nothing was downloaded: network 1, numeric parameters -1, string
        // parameters null, and 0 for the modes and the banner cache.
        assertEquals(1, service.GetAdNetwork());
        assertEquals(-1, service.GetAIFNETParameter(7));
        assertNull(service.GetAIFNETStringParameter(1));
        assertEquals(0, service.getMoreGamesSpecialTreatment("uk.co.zalnovik.chessfree"));
        assertEquals(0, service.getSpecialAdMode(true, 35));
        assertEquals(0, service.TestGetBanner(1, 1));
        assertFalse(service.needToShowNewVersionPopup(100, false, 35));
    }
}
