/*
 * Rebuilds the game for each launch and steps until a dialog asks something or play unlocks; press
 * and text act on views inside the current dialog. Preferences survive the restarts within a test,
 * so consecutive start calls model relaunches. Checks read the preferences the game writes
 * (privacy acceptance, GDPR consent, the stored advertising id, the US privacy string), whether
 * the board is locked, and whether the activity finishes.
 */
package uk.co.zalnovik.rrfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The privacy jobs through the game's Activity, as a user meets them; the device's
// locale, SIM and network country place the user, and its settings hold the advertising ID.
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    private ActivityController<ReversiActivity> mGame;
    private ReversiGridView mBoard;

    @After
    public void close() {
        if (mGame != null)
            mGame.pause().stop().destroy();
        mGame = null;
    }

    // Starts the game (again) and runs its start-up until a dialog asks something or play unlocks
    private void start() {
        close();
        mGame = Screen.start();
        mBoard = Screen.board(mGame);
        Screen.stepUntil(() -> dialog() != null || !mBoard.isBoardLocked(), 500);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void advertisingId(String id) {
        // Null models a device without an advertising id, as the tests below use it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", id);
    }

    private Dialog dialog() {
        return Screen.dialog(mGame.get());
    }

    private void press(int id) {
        Screen.inDialog(mGame.get(), id).performClick();
    }

    private String text(int id) {
        return ((TextView) Screen.inDialog(mGame.get(), id)).getText().toString();
    }

    private void playUnlocks() {
        Screen.stepUntil(() -> !mBoard.isBoardLocked(), 500);
        // Also requires that no dialog is left open.
        assertNull(dialog());
    }

    // An earlier run's answers: the privacy policy accepted and consent given for this advertising ID
    private static void consentedWith(String id) {
        Screen.returningUser();
        // A stored consent of 1 for this id; a different id on the device makes the game ask
        // again.
        prefs().edit().putString("mCurrentAdvertisingID", id).putInt("mGDPRConsentGiven", 1).commit();
        advertisingId(id);
    }

    // The privacy link in the game screen's corner: the version text, then the link
    private View link(int child) {
        return ((ViewGroup) ((ViewGroup) mGame.get().findViewById(R.id.privacy_link)).getChildAt(0)).getChildAt(child);
    }

    private TextView row(String text) {
        ViewGroup root = (ViewGroup) Screen.inDialog(mGame.get(), R.id.RootView);
        // Searches only the direct children of RootView; null lets tests check that a row is
        // absent.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TextView && ((TextView) root.getChildAt(i)).getText().toString().equals(text))
                return (TextView) root.getChildAt(i);
        return null;
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void eeaFirstStartLocksPlayUntilYes() {
        start();
        // An EEA first start locks the board and offers Yes and No.
        assertTrue(mBoard.isBoardLocked());
        assertEquals("No", text(R.id.NoButton));

        press(R.id.YesButton);

        playUnlocks();
        assertTrue(prefs().getBoolean("mPrivacyAccepted", false));
        // Accepting sets IABConsent_SubjectToGDPR to "1" under the German locale.
        assertEquals("1", prefs().getString("IABConsent_SubjectToGDPR", null));
    }

    @Test
    public void elsewhereTheOneButtonNoticeShowsOnlyOnce() {
        start();
        // Outside the EEA the notice has no No button and, once accepted, isn't shown again.
        assertNull(dialog().findViewById(R.id.NoButton));
        press(R.id.YesButton);
        playUnlocks();

        start();
        playUnlocks();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void eeaUserWithAnAdvertisingIdIsAskedForConsent() {
        advertisingId("id-1");
        start();
        press(R.id.YesButton);

        // After Accept a confirmation shows, and the board stays locked until Continue.
        press(R.id.Button_Accept);
        assertEquals(mGame.get().getString(R.string.gdpr_accepted), text(R.id.Text));
        assertTrue(mBoard.isBoardLocked());
        press(R.id.ContinueButton);

        playUnlocks();
        assertEquals(1, prefs().getInt("mGDPRConsentGiven", -1));
        assertEquals("id-1", prefs().getString("mCurrentAdvertisingID", null));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void privacyLinkOpensTheGdprVariantWithItsConsentButton() {
        consentedWith("id-1");
        start();
        playUnlocks();
        assertEquals("v 1.622", ((TextView) link(0)).getText().toString());

        link(1).performClick();
        // A short tap on the link opens the policy without the delete row; the long press below
        // adds it and the email row.
        assertNull(row("Delete my analytics data"));
        press(R.id.GDPRButton);
        press(R.id.Button_Accept);
        press(R.id.ContinueButton);
        Screen.stepUntil(() -> dialog() == null, 100);

        link(0).performLongClick();
        assertEquals(View.VISIBLE, Screen.inDialog(mGame.get(), R.id.GDPRButton).getVisibility());
        assertTrue(row("Delete my analytics data") != null && row("Email last ad data") != null);
    }

    @Test
    public void ccpaVariantOptsOutOfTheSaleOfData() {
        Screen.returningUser();
        start();
        playUnlocks();
        // A returning user outside the EEA starts at "1YNN"; opting out flips the third character,
        // giving "1YYN".
        assertEquals("1YNN", prefs().getString("IABUSPrivacy_String", null));

        link(1).performClick();
        assertNull(row("Email last ad data"));
        press(R.id.CCPA);
        press(R.id.Text_CCPA_Opt_Out);

        assertEquals("1YYN", prefs().getString("IABUSPrivacy_String", null));
        assertTrue(prefs().getBoolean("mUserHasOptedOut_CCPA", false));
        assertTrue(text(R.id.Text).startsWith("You have opted out"));
    }

    @Test
    public void deleteAnalyticsDataAsksThenReportsSuccess() {
        Screen.returningUser();
        start();
        playUnlocks();

        link(1).performLongClick();
        row("Delete my analytics data").performClick();
        // No followed by Continue closes without deleting; Yes reports success.
        press(R.id.NoButton);
        press(R.id.ContinueButton);
        assertNull(dialog());

        link(1).performLongClick();
        row("Delete my analytics data").performClick();
        press(R.id.YesButton);
        assertEquals(mGame.get().getString(R.string.delete_firebase_data_success), text(R.id.Text));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void answersComeBackAfterARestart() {
        advertisingId("id-1");
        start();
        press(R.id.YesButton);
        press(R.id.Button_Accept);
        press(R.id.ContinueButton);
        playUnlocks();

        start();
        playUnlocks();
        // Fresh preferences count the first start as run 1, so the relaunch is run 2 and the
        // consent is kept.
        assertEquals(2, mGame.get().GetRunCounter());
        assertEquals(1, prefs().getInt("mGDPRConsentGiven", -1));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void advertisingIdChangedWhileRunningClosesTheAppOnResume() {
        consentedWith("id-1");
        start();
        playUnlocks();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // A pause and resume with the same id keeps the app running.
        mGame.pause().resume();
        Screen.run(50);
        assertFalse(mGame.get().isFinishing());

        // A changed id makes the app finish on resume.
        advertisingId("id-2");
        mGame.pause().resume();
        Screen.stepUntil(mGame.get()::isFinishing, 500);

        start();
        // The relaunch asks consent for the new id at once, since the privacy notice was already
        // accepted.
        press(R.id.Button_Accept);
        press(R.id.ContinueButton);
        playUnlocks();
        // Turning on limit_ad_tracking also makes the app finish on resume.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        mGame.pause().resume();
        Screen.stepUntil(mGame.get()::isFinishing, 500);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void noWarnsOfferingThePaidVersionThenNoReadsExitAndCloses() {
        start();
        // No opens a warning offering the paid version; after Continue the No button reads Exit,
        // and pressing it finishes the app with the board locked.
        press(R.id.NoButton);
        press(R.id.PaidButton);
        assertEquals("market://details?id=uk.co.zalnovik.rr", shadowOf(mGame.get()).getNextStartedActivity().getDataString());

        press(R.id.ContinueButton);
        assertEquals("Exit", text(R.id.NoButton));
        assertFalse(mGame.get().isFinishing());
        press(R.id.NoButton);

        assertTrue(mGame.get().isFinishing());
        assertTrue(mBoard.isBoardLocked());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void regionsBeyondTheEeaGetTheNotice() {
        start();
        // A Japanese locale gets the one-button notice.
        assertEquals("OK", text(R.id.YesButton));
    }

    @Test
    @Config(qualifiers = "en")
    public void anUnknownRegionIsAskedToAccept() {
        start();
        // A locale without a region is treated as possibly EEA and asked to accept.
        assertEquals("No", text(R.id.NoButton));
    }

    // With Admob, the region comes from the SIM, the network or the locale
    @Test
    public void simOrNetworkCountryInTheEeaAsksToAccept() {
        // With network 2 and mMAXThinkWereInEEA at 0, the SIM and network countries decide. With
        // neither set, the one-button notice shows; a French SIM, or a US SIM with a German
        // network, gives the request to accept, and lowercase codes work.
        prefs().edit().putInt("mRunCounter", 1).putInt("adNetwork", 2).putInt("mMAXThinkWereInEEA", 0).commit();
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        start();
        assertEquals("OK", text(R.id.YesButton));

        shadowOf(phone).setSimCountryIso("FR");
        start();
        assertEquals("No", text(R.id.NoButton));

        shadowOf(phone).setSimCountryIso("US");
        shadowOf(phone).setNetworkCountryIso("de");
        start();
        assertEquals("No", text(R.id.NoButton));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentIsAskedAgainForAChangedOrReturningId() {
        consentedWith("id-1");
        start();
        playUnlocks();

        advertisingId("id-2");
        start();
        // Declining for the new id stores consent 0 and stores id-2 as the current id.
        press(R.id.Text_Decline);
        assertEquals(mGame.get().getString(R.string.gdpr_refused), text(R.id.Text));
        press(R.id.ContinueButton);
        playUnlocks();
        assertEquals(0, prefs().getInt("mGDPRConsentGiven", -1));
        assertEquals("id-2", prefs().getString("mCurrentAdvertisingID", null));

        // Without an id no consent is asked and the stored id is cleared.
        advertisingId(null);
        start();
        playUnlocks();
        assertNull(prefs().getString("mCurrentAdvertisingID", null));

        // When id-2 comes back it is asked for again, even though it was declined before.
        advertisingId("id-2");
        start();
        press(R.id.Button_Accept);
        press(R.id.ContinueButton);
        playUnlocks();
        assertEquals(1, prefs().getInt("mGDPRConsentGiven", -1));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void withoutAnAdvertisingIdTheGdprVariantHasNoConsentButton() {
        Screen.returningUser();
        start();
        playUnlocks();

        link(1).performClick();
        // Without an id the GDPR button is hidden and the text ends with the non-personalised ads
        // sentence.
        assertEquals(View.GONE, Screen.inDialog(mGame.get(), R.id.GDPRButton).getVisibility());
        assertTrue(text(R.id.Text2).endsWith(mGame.get().getString(R.string.privacy_and_ads_text_3_nonpersonalised)));
    }

    @Test
    public void limitAdTrackingOptsOutAtStart() {
        Screen.returningUser();
        // limit_ad_tracking set before the start opts the user out with no dialog, giving "1YYN".
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "limit_ad_tracking", 1);
        start();

        assertEquals("1YYN", prefs().getString("IABUSPrivacy_String", null));
        assertTrue(prefs().getBoolean("mUserHasOptedOut_CCPA", false));
    }
}
