/*
 * Sets up a game Activity on each creation. It loads settings from the default shared preferences
 * and counts the run unless the activity is being recreated. It measures the screen in dp and
 * reads the app version, the SIM and network countries, and whether the Play Store package is
 * present. It then sets the content view and hands control to the AfterOnCreate hook. Its Handler
 * runs on the main looper with this activity as callback, so a message 802 sent to it calls
 * ShowGDPRorResumeApp. Later calls read the facts cached in these fields to pick a store link or a
 * region, and subclasses fill in the empty hooks.
 */
package uk.co.zalnovik.aifbase_core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// The studio's base Activity under AIFBase: start-up, settings, device facts, stores and regions.

public abstract class AIFBase_Core extends Activity implements Handler.Callback {

    // The EU members, Iceland, Liechtenstein and Norway, as ISO country codes in lower case.
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it",
            "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no");

    /**
     * Both are set in onCreate: the context is this activity, and the handler delivers messages on
     * the main thread to handleMessage below.
     */
    protected Context mActivityContext = null;
    protected Handler mActivityHandler = null;

    /**
     * True whenever onCreate received a saved state, so on any recreation, not only a rotation; it
     * keeps such a recreation from being counted as a run.
     */
    protected boolean mOrientationChange = false;
    protected boolean mRunningForeground = false;
    // No move is taken while this is set; AIFBase clears it once the privacy checks allow play.
    protected boolean mGameLocked = true;

    /**
     * Screen size in density-independent pixels, e.g. 1080 px wide at density 3.0 gives 360.
     */
    protected float mDpWidth_Core = 0;
    protected float mDpHeight_Core = 0;
    protected String mVersionName = "";
    /**
     * Lower-case ISO codes from the telephony service, or empty when there is no telephony service
     * or it reports null.
     */
    protected String mSimCountry = "";
    protected String mNetworkCountry = "";
    protected boolean mGooglePlayStoreInstalled = false;

    /**
     * Runs counted so far, stored under the key mRunCounter; it is 0 until the first launch has
     * been counted.
     */
    protected int mRunCounter = 0;
    protected boolean mScreenTransitions = true;

    // The 12 more-games slots in layout more_games.
    protected final int mTotalCrossPromAds = 12;
    /**
     * The three arrays run in parallel: index i of each names the button, caption and tick of the
     * same slot, so each keeps mTotalCrossPromAds entries.
     */
    protected int[] crossPromButtons = {
            R.id.CrossPromButton01, R.id.CrossPromButton02, R.id.CrossPromButton03, R.id.CrossPromButton04,
            R.id.CrossPromButton05, R.id.CrossPromButton06, R.id.CrossPromButton07, R.id.CrossPromButton08,
            R.id.CrossPromButton09, R.id.CrossPromButton10, R.id.CrossPromButton11, R.id.CrossPromButton12 };
    protected int[] crossPromText = {
            R.id.CrossPromText01, R.id.CrossPromText02, R.id.CrossPromText03, R.id.CrossPromText04,
            R.id.CrossPromText05, R.id.CrossPromText06, R.id.CrossPromText07, R.id.CrossPromText08,
            R.id.CrossPromText09, R.id.CrossPromText10, R.id.CrossPromText11, R.id.CrossPromText12 };
    protected int[] crossPromTick = {
            R.id.CrossPromTick01, R.id.CrossPromTick02, R.id.CrossPromTick03, R.id.CrossPromTick04,
            R.id.CrossPromTick05, R.id.CrossPromTick06, R.id.CrossPromTick07, R.id.CrossPromTick08,
            R.id.CrossPromTick09, R.id.CrossPromTick10, R.id.CrossPromTick11, R.id.CrossPromTick12 };

    /**
     * When this is 0, onCreate sets no content view.
     */
    private final int mLayoutID;

    /**
     * One listener is shared by every more-games slot and passes on only the clicked view's id, so
     * processMoreGamesIconClick tells the slots apart by id.
     */
    private final View.OnClickListener mMoreGamesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            processMoreGamesIconClick(v.getId());
        }
    };

    public AIFBase_Core() {
        this(0);
    }

    // layoutID is the game screen, set as the content view in onCreate.
    public AIFBase_Core(int layoutID) {
        mLayoutID = layoutID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivityContext = this;
        // Created before loadSettings_Base and AfterOnCreate, so subclass code run from either can
        // already post to it.
        mActivityHandler = new Handler(Looper.getMainLooper(), this);
        mOrientationChange = savedInstanceState != null;

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        loadSettings_Base(p);

        // A recreation after a configuration change is not a new run.
        boolean firstStartup = mRunCounter == 0;
        // The counter is read before this increment. A first launch loads 0, so firstStartup is
        // true, and stores 1; a rotation in that run loads 1 and stores nothing, so firstStartup
        // is false.
        if(!mOrientationChange) {
            mRunCounter++;
            // Saved at once with apply, which writes in the background, instead of waiting for
            // saveSettings_Base.
            p.edit().putInt("mRunCounter", mRunCounter).apply();
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDpWidth_Core = dm.widthPixels / dm.density;
        mDpHeight_Core = dm.heightPixels / dm.density;

        try {
            // Falls back to an empty name if the package manager cannot find this app's own
            // package.
            mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionName = "";
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            mSimCountry = lowerOrEmpty(tm.getSimCountryIso());
            mNetworkCountry = lowerOrEmpty(tm.getNetworkCountryIso());
        }

        // True when the Play Store's package is on the device, whether or not this app was
        // installed from it.
        mGooglePlayStoreInstalled = packageIsInstalled("com.android.vending", this);

        // Set before AfterOnCreate so the hook can find the layout's views.
        if(mLayoutID != 0)
            setContentView(mLayoutID);

        AfterOnCreate(firstStartup, mOrientationChange);
    }

    private static String lowerOrEmpty(String s) {
        // Locale.ROOT lower-cases the same way under every device locale, so the codes match the
        // lower-case lists that isInCountries searches.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // True only between onStart and onStop.
        mRunningForeground = true;
    }

    @Override
    protected void onStop() {
        mRunningForeground = false;
        super.onStop();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only message 802 is handled here. Returning false lets the Handler's own handleMessage
        // run too, which does nothing for a plain Handler, and subclasses add their own cases
        // after calling this.
        if(msg.what == 802)
            ShowGDPRorResumeApp();

        return false;
    }

    // Scoped storage from Android 10 needs no storage permission, so start-up goes on through message 802.
    protected boolean usingNewPermissionSystemForExternalStorage() {
        // True from API level 29 upward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public int GetRunCounter() {
        return mRunCounter;
    }

    public boolean Get_ScreenTransitions() {
        return mScreenTransitions;
    }

    ///////////////////////
    // Dialogs
    ///////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform's dialog callback is routed to onCreateDialog_Base so subclasses add their
        // ids there; a null result means there is no dialog for that id.
        return onCreateDialog_Base(id);
    }

    // Core owns no dialog ids.
    protected Dialog onCreateDialog_Base(int id) {
        return null;
    }

    public int GetDialogStyle() {
        return android.R.style.Theme_Material_Light_Dialog_NoActionBar;
    }

    public int GetDialogBackground() {
        return R.drawable.dialog_background;
    }

    // This game ships no font of its own, so the system font shows.
    public Typeface GetFont() {
        return null;
    }

    public void PlayButtonSFX() {
        // Played through the window's root view, so callers need no view of their own.
        getWindow().getDecorView().playSoundEffect(SoundEffectConstants.CLICK);
    }

    public void ShowActionBar(boolean show) {
        // getActionBar returns null when the theme has no action bar, and then both show and hide
        // do nothing.
        ActionBar bar = getActionBar();
        if(bar != null) {
            if(show)
                bar.show();
            else
                bar.hide();
        }
    }

    public void HideActionBar() {
        ShowActionBar(false);
    }

    ///////////////////////
    // Stores and packages
    ///////////////////////

    public boolean IsAmazonUnderground() {
        // Decided by the package name's suffix alone, not by the installer.
        return getPackageName().endsWith("ultimata");
    }

    public boolean IsAmazonVersion() {
        if(IsAmazonUnderground())
            return true;

        // Calling equals on the constant also gives false when the installer name is null.
        return "com.amazon.venezia".equals(getPackageManager().getInstallerPackageName(getPackageName()));
    }

    public boolean packageIsInstalled(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which is turned
            // into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The paid build's package is this one's name without "free".
    public void openStoreURLForPaidApp() {
        // replace removes every occurrence, e.g. x.yfree becomes x.y; a name without "free" opens
        // this app's own store page.
        String paidPackageName = getPackageName().replace("free", "");
        String target = IsAmazonVersion() ? "amzn://apps/android?p=" + paidPackageName
                : "market://details?id=" + paidPackageName;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        // The store opens in its own task; if no app handles the URI, the failure is only logged.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i("AIFACTORYLOG", "No store for " + target);
        }
    }

    public String Get_AppName() {
        // The label comes from the manifest and is resolved for the current locale.
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    ///////////////////////
    // Region
    ///////////////////////

    private boolean isInCountries(List<String> countries) {
        // Any one of the SIM, network or device-locale country is enough; empty codes never match
        // the two-letter entries.
        return countries.contains(mSimCountry) || countries.contains(mNetworkCountry)
                || countries.contains(Locale.getDefault().getCountry().toLowerCase(Locale.ROOT));
    }

    public boolean isInEEA() {
        return isInCountries(EEA_COUNTRIES);
    }

    public boolean isInUSA() {
        return isInCountries(Arrays.asList("us"));
    }

    // The analytics service is not rebuilt, so events are logged.
    public void trackerSend(String category, String action, String label, int value) {
        Log.i("AIFACTORYLOG", "Event: " + category + ", " + action + ", " + label + ", " + value);
    }

    ///////////////////////
    // More games
    ///////////////////////

    public View.OnClickListener getOnClickListener() {
        return mMoreGamesClickListener;
    }

    ///////////////////////
    // Hooks for AIFBase
    ///////////////////////

    // firstStartup: the run counter was 0. needToChangeRes: recreated for a configuration change.
    protected void AfterOnCreate(boolean firstStartup, boolean needToChangeRes) {}

    public boolean IsVersionPaid() {
        return false;
    }

    public void ShowGDPRorResumeApp() {}

    // The last step of the start-up chain; this game announces no new name.
    public void showNewNamePopup() {}

    protected void createPrivacyLink(ViewGroup root, TextView text, boolean expandUp) {}

    protected void prepareMoreGamesLayout() {}

    protected void processMoreGamesIconClick(int viewID) {}

    public void loadSettings_Base(SharedPreferences p) {
        // Defaults are a run counter of 0 and screen transitions on; these keys must match
        // saveSettings_Base and the direct write in onCreate.
        mRunCounter = p.getInt("mRunCounter", 0);
        mScreenTransitions = p.getBoolean("mScreenTransitions", true);
    }

    public void saveSettings_Base(SharedPreferences.Editor e) {
        e.putInt("mRunCounter", mRunCounter);
        e.putBoolean("mScreenTransitions", mScreenTransitions);
    }
}
