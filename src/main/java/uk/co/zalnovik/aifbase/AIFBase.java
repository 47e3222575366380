package uk.co.zalnovik.aifbase;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.vungle.warren.Vungle;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import uk.co.zalnovik.aifbase_core.AIFBase_Core;
import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

// Ad, privacy and analytics handling shared by the games.

public abstract class AIFBase extends AIFBase_Core implements Handler.Callback {

    public static final String EXTRA_MESSAGE = "uk.co.zalnovik.EXTRA_MESSAGE";
    public static final String EXTRA_TIMER = "uk.co.zalnovik.EXTRA_TIMER";
    public static final String ACTION_PING = "uk.co.zalnovik.ACTION_PING";
    public static final int DEFAULT_TIMER_DURATION = 1000;
    public static final String DEBUG_TAG = "PingMe";
    /**
     * Channel id registered by createNotificationChannel; any notification meant for this channel
     * has to be posted with this same string.
     */
    public static final String CHANNEL_ID_REMINDER = "AIF_REMINDERS";
    public static final int NOTIFICATION_ID = 1;

    /**
     * Compared against the difference between two cumulative TrafficStats totals 15 minutes apart,
     * and used only when neither of the last two samples was taken in the foreground.
     */
    protected static final long DATA_SINGLE_THRESHOLD_BACKGROUND = 100000L; // one tenth of a MB
    /**
     * Compared against the bytes used across the whole 96-slot window, and only checked when no
     * slot in the window is marked as foreground.
     */
    protected static final long DATA_96_THRESHOLD_BACKGROUND = 5000000L; // 5MB
    /**
     * Ring buffer length: 24 hours times 4 samples an hour gives 96 slots, so the slot after the
     * current one is roughly a day old.
     */
    protected static final int DATA_PERIODS_LOGGED = 24 * 4; // logging data usage every 15 minutes
    /**
     * 15 * 60 * 1000 = 900000 ms between data-monitor runs; each run reposts itself with this
     * delay.
     */
    protected static final int DATA_CHECK_PERIOD = 15 * 60 * 1000; // in milliseconds

    protected static final boolean FORCE_NO_INTERSTITIALS = false;
    protected static final boolean SHOW_DATA_LOGGING = false;
    protected static final boolean VERSION_PAID = false;

    private static final String CONFIG_URL = "https://www.game-studio.example/nethost/config.txt";

    /**
     * 60000 ms minimum gap that attemptShowInterstitial enforces between popups, read through
     * getTimeBetweenInterstitials so a subclass can change it.
     */
    private static final long TIME_BETWEEN_INTERSTITIALS = (1000 * 60 * 1); // 1 minute

    // Promote the paid version of the game on these popup counts.
    private static final int[] showPaidPromotionIntervals = { 4, 12, 40, 100 };

    /**
     * Dialog ids handled here only when the core's onCreateDialog_Base returns null for them, so a
     * clash with a core id would hide the dialog built in this class.
     */
    protected static final int BASE_DIALOG_PRIVACY = 700;
    protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT = 701;
    protected static final int BASE_DIALOG_PAID_PROMO = 707;
    protected static final int BASE_DIALOG_PRIVACY_AND_ADS_LINK = 709;
    protected static final int BASE_DIALOG_PRIVACY_BASIC = 711;
    protected static final int BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA = 712;
    protected static final int BASE_DIALOG_NON_PERSONALISED_ADS = 713;
    protected static final int BASE_DIALOG_CCPA_1 = 714;
    protected static final int BASE_DIALOG_CCPA_2 = 715;
    protected static final int BASE_DIALOG_GDPR = 751;
    protected static final int BASE_DIALOG_GDPR_ACCEPTED = 752;
    protected static final int BASE_DIALOG_GDPR_DECLINED = 753;
    protected static final int BASE_DIALOG_FIREBASE_DELETE = 754;
    protected static final int BASE_DIALOG_FIREBASE_DELETE_SUCCESS = 755;
    protected static final int BASE_DIALOG_FIREBASE_DELETE_FAIL = 756;
    protected static final int BASE_DIALOG_PAID_VERSION_INSTALLED = 750;

    /**
     * Connection types returned by getNetworkConnection and stored per sample in mNetworkLog.
     */
    protected static final int NETWORK_NONE = 0;
    protected static final int NETWORK_WIFI = 1;
    protected static final int NETWORK_MOBILE = 2;

    /**
     * Message codes posted to mActivityHandler and dispatched in handleMessage after the core
     * handler has run.
     */
    protected static final int MESSAGE_AFTER_GDPR_CHECK = 5006;
    protected static final int MESSAGE_SHOW_PAID_PROMO_POPUP = 5004;
    protected static final int MESSAGE_SHOW_NEW_VERSION_POPUP = 5005;
    protected static final int MESSAGE_SHOW_AIFNET_POPUP = 5003;
    protected static final int MESSAGE_SHOW_INTERSTITIAL = 5001;
    protected static final int MESSAGE_SHOW_PRIVACY = 5000;

    /**
     * Persisted under "mPrivacyAccepted"; set by the Yes button of BASE_DIALOG_PRIVACY, and for
     * EEA or unknown-region users GetOkToUseData returns this value.
     */
    protected boolean mPrivacyAccepted_;
    /**
     * Persisted; set when the basic US privacy notice is acknowledged, so
     * InitAdAndAnalyticsStuff_AfterAdSDKsInit does not show it again once saved.
     */
    protected boolean mPrivacyShown_US;
    /**
     * Persisted under "adNetwork" with default 1. GetAdNetwork may rewrite it to 0 (no ads), to
     * the service's choice, or to 2 for forced non-personalised builds.
     */
    protected int mAdNetwork_;

    /**
     * Persisted; reset to 0 each time a MAX banner finishes loading.
     */
    protected int mGamesSinceLastAd;
    /**
     * Persisted popup attempt counter; needToShowPaidPromotionDialog compares it with
     * showPaidPromotionIntervals to decide when the paid promotion replaces an ad.
     */
    protected int mShowPopupAdCount;

    /**
     * Tells addFirebaseDeleteLink, while the privacy dialog is being built, whether it was opened
     * by a long press and should gain the extra data links.
     */
    private boolean mLongClickPrivacy = false;

    /**
     * A short press clears the long-press flag first, so a dialog rebuilt from this click never
     * shows the extra links.
     */
    private View.OnClickListener mClickListenerPrivacy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLongClickPrivacy = false;
            launchPrivacyPopup();
        }
    };

    /**
     * Returning true consumes the long press, so the short-click listener does not also fire and
     * reset the flag.
     */
    private View.OnLongClickListener mLongClickListenerPrivacy = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            mLongClickPrivacy = true;
            launchPrivacyPopup();
            return true;
        }
    };

    public AIFBase() {}

    public AIFBase(int layoutID) {
        super(layoutID);
    }

    /**
     * Users marked as US, and builds forcing non-personalised ads, get the variant with opt-out
     * and ad-explanation buttons; everyone else gets the variant that can offer the consent
     * dialog.
     */
    private void launchPrivacyPopup() {
        if (mIsUSAUser == 1 || Get_ForceNonPersonalisedAds()) {
            showDialog(BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA);
        }else{
            showDialog(BASE_DIALOG_PRIVACY_AND_ADS_LINK);
        }
    }

    // Extra links shown only after a long press on the privacy link.
    private void addFirebaseDeleteLink(float textSize, LinearLayout layout){
        // Only free builds that may use personalised ads, and only when the popup came from a long
        // press; in every other case the layout is left as it is.
        if(!IsVersionPaid() && mLongClickPrivacy && !Get_ForceNonPersonalisedAds()){
            TextView TV = new TextView(this);
            LinearLayout.LayoutParams rowLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLP.gravity = Gravity.CENTER;
            TV.setGravity(Gravity.CENTER);
            TV.setClickable(true);
            TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            TV.setTextColor(Color.BLACK);
            TV.setLayoutParams(rowLP);

            // The cast binds before the division, so a 41.5 px text size gives 41 / 2 = 20 px
            // above and below the first link.
            int padding = (int) textSize / 2;

            TV.setPadding(0, padding, 0, padding);
            TV.setText(R.string.delete_firebase_data);

            // Deletion is not done here; the click opens BASE_DIALOG_FIREBASE_DELETE, whose Yes
            // button performs it.
            TV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayButtonSFX();
                    showDialog(BASE_DIALOG_FIREBASE_DELETE);
                }
            });

            layout.addView(TV);

            // The second link reuses both variables for a fresh TextView with no padding, sitting
            // directly below the first.
            TV = new TextView(this);
            rowLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLP.gravity = Gravity.CENTER;
            TV.setGravity(Gravity.CENTER);
            TV.setClickable(true);
            TV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            TV.setTextColor(Color.BLACK);
            TV.setLayoutParams(rowLP);

            TV.setPadding(0, 0, 0, 0);
            TV.setText(R.string.email_last_ad_data);

            TV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayButtonSFX();
                    // The email body carries the stored network name and both creative ids of the
                    // last MAX banner loaded and last MAX interstitial shown, which the banner and
                    // interstitial listeners save; fields never set appear as "null".
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Banner: "+mLastBannerLoadedNetwork+": "+mLastBannerLoadedID+": "+mLastBannerLoadedID2
                            +"\nInter: "+mLastInterShownNetwork+": "+mLastInterShownID+": "+mLastInterShownID2);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@game-studio.example" });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ad Information");
                    emailIntent.setType("text/plain");
                    startActivityIfNotNull(AIFBase.this,
                            Intent.createChooser(emailIntent, "Send email..."));
                }
            });

            layout.addView(TV);

        }
    }

    /**
     * Region 0 (not EEA) may always use data; 1 (EEA) and -1 (not yet determined) need
     * mPrivacyAccepted_.
     */
    protected boolean GetOkToUseData(){
        if(mIsEEAUser == 0)
            return true;

        return mPrivacyAccepted_;
    }

    /**
     * Subclasses can return a layout for an ad notice; this class returns null.
     */
    public ViewGroup GetBaseLayoutForAdWarning(){ return null; }

    /**
     * MAX banner and interstitial, used whenever mAdNetwork_ is not 2.
     */
    protected MaxAdView mBannerAdView = null;
    protected MaxInterstitialAd mInterstitial = null;

    /**
     * Google Mobile Ads banner and interstitial, used when mAdNetwork_ is 2; the interstitial
     * field is non-null only while a loaded ad is waiting to be shown.
     */
    protected AdView mBannerAdView_Admob = null;
    protected InterstitialAd mInterstitial_Admob = null;

    /**
     * Consecutive MAX interstitial load failures, used to grow the retry delay; reset to 0 on a
     * successful load.
     */
    protected int retryAttempt = 0;

    /**
     * True from the moment an interstitial is displayed until it is dismissed or fails to show.
     */
    public boolean mFullScreenAdShowing = false;

    protected int mAdHeight = 0;

    /**
     * Special modes fetched from the service when message 777 arrives; a banner mode of 1 stops
     * GetAds from creating banners, and an interstitial mode of 1 stops attemptCacheInterstitial.
     */
    protected int mBannerSpecialTreatment = 0;
    protected int mInterSpecialTreatment = 0;

    /**
     * Set when an interstitial load is started at the start of the app, cleared when one is
     * started at any other point.
     */
    public boolean mWasIntroInterstitial = false;

    /**
     * Uptime in ms at which the last interstitial finished loading, written by both networks' load
     * callbacks.
     */
    public long mTimeInterstitialCached = 0;
    /**
     * Starts one full gap in the past, so a popup right after boot is not blocked by uptime still
     * being under 60000 ms; the first-ever startup overrides it with the current time.
     */
    public long mTimeOfLastInterstitial = -TIME_BETWEEN_INTERSTITIALS;

    /**
     * Set by the first popup attempt that passes the early gates and by prepareMoreGamesLayout; a
     * later attempt with check set to true is cancelled while it is set.
     */
    public boolean mStartInterstitialAttempted = false;

    /**
     * Both steps return early until mReadyToGetAds is set, so calling this before privacy handling
     * finishes has no effect.
     */
    protected void SetupBannerAd(ViewGroup viewPlacement)
    {
        if(viewPlacement != null){
            GetAds(viewPlacement);
        }else{
            Log.e("AIFACTORYLOG", "ad container not found");
        }

        // Runs even when the container is missing, so interstitials still get cached on screens
        // without a banner slot.
        attemptCacheInterstitial();
    }

    /**
     * Reports only whether a banner object exists for the active network, not whether it has
     * loaded an ad.
     */
    protected boolean BannerAdsReady(){
        if(mAdNetwork_ == 2)
            return mBannerAdView_Admob != null;

        return mBannerAdView != null;
    }

    /**
     * Resolution order: too-small screens get 0; with the service bound, its network is taken,
     * unless the popup percentage is above 100, which gives 0; forced non-personalised builds then
     * get 2. Without the service the stored value is kept apart from that last override.
     */
    protected int GetAdNetwork(){
        if(isTooSmallForBannerAds())
        {
            mAdNetwork_ = 0;
            return mAdNetwork_;
        }

        if(mBoundService != null){
            // onServiceConnected calls this method again, so mAdNetwork_ can change after
            // InitAdSDKs has already initialised the SDK chosen by the earlier value.
            mAdNetwork_ = mBoundService.GetAdNetwork();

            if(GetPopupAdPercentage() > 100){ // No ads at all.
                mAdNetwork_ = 0;
                return mAdNetwork_;
            }
        }

        // Forced non-personalised ads always use Admob.
        if(Get_ForceNonPersonalisedAds())
            mAdNetwork_ = 2;

        return mAdNetwork_;
    }

    protected void clearAds(ViewGroup viewPlacement)
    {
        if(viewPlacement != null){
            viewPlacement.removeAllViews();
        }
    }

    /**
     * Does nothing unless a loaded ad is waiting; the display callbacks of the chosen network then
     * update mFullScreenAdShowing and hide the action bar.
     */
    protected void showInterstitial(){
        if(isInterstitialNull())
            return;

        if(!isInterstitialReadyToShow())
            return;

        if(mAdNetwork_ == 2){
            mInterstitial_Admob.show(this);
        }else{
            mInterstitial.showAd();
        }
    }

    /**
     * Google ads need a new InterstitialAd per load, stored only in onAdLoaded, while MAX reloads
     * the object made in initInterstitials and reports through mInterstitialListener.
     */
    protected void loadInterstitial(){
        if(isInterstitialNull())
            return;

        // Load the next ad.
        if(mAdNetwork_ == 2){
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, Get_AdmobInterstitialID(), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    // Storing the ad makes isInterstitialReadyToShow true for the Google path.
                    mInterstitial_Admob = interstitialAd;
                    mTimeInterstitialCached = SystemClock.uptimeMillis();
                    Log.i("AIFACTORYLOG", "onAdLoaded");

                    // Each loaded ad gets its own callbacks; all three of them clear
                    // mInterstitial_Admob, so a shown or failed ad is never offered again.
                    mInterstitial_Admob.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            Log.i("AIFACTORYLOG", "DID DISMISS INTERSTITIAL");

                            mFullScreenAdShowing = false;
                            ShowActionBar(true);

                            mInterstitial_Admob = null;

                            // Because the field was just cleared, attemptCacheInterstitial sees
                            // nothing ready and starts the next load.
                            attemptCacheInterstitial(); // Auto refresh
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            Log.d("TAG", "The ad failed to show.");

                            mFullScreenAdShowing = false;
                            // A failed show restores the action bar and clears the ad like a
                            // dismissal, then tries to load a replacement.
                            ShowActionBar(true);

                            mInterstitial_Admob = null;

                            attemptCacheInterstitial(); // Auto refresh
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            Log.i("AIFACTORYLOG", "DID DISPLAY INTERSTITIAL");

                            mFullScreenAdShowing = true;
                            HideActionBar();

                            // Cleared as soon as the ad is shown, so a MESSAGE_SHOW_INTERSTITIAL
                            // arriving while it is on screen finds nothing ready and only starts
                            // caching.
                            mInterstitial_Admob = null;

                            Log.d("TAG", "The ad was shown.");
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // Handle the error
                    Log.i("AIFACTORYLOG", loadAdError.getMessage());
                    // There is no retry from this callback; the next attemptCacheInterstitial
                    // call, for example after a popup message, loads again.
                    mInterstitial_Admob = null;
                }
            });
        } else{
            // MAX reuses the single interstitial object; success and failure arrive in
            // mInterstitialListener.
            mInterstitial.loadAd();
        }
    }

    /**
     * Only the MAX path needs a persistent object; for network 2 the method returns without
     * creating anything.
     */
    protected void initInterstitials(){
        // No ads?
        if(!mReadyToGetAds)
            return;

        if(mAdNetwork_ == 2)
            return;

        String interstitialID = Get_InterstitialID();

        // Override interstitial id for amazon devices.
        if(IsAmazonDevice())
            interstitialID = Get_InterstitialID_Amazon();

        // A null id leaves mInterstitial null, so isInterstitialNull stays true and every
        // interstitial method returns early for the MAX path.
        if(interstitialID != null){
            mInterstitial = new MaxInterstitialAd( interstitialID, this );
        }

        if(mInterstitial != null)
            mInterstitial.setListener(mInterstitialListener);
    }

    /**
     * For the Google path "ready" means a loaded ad is held; for MAX the SDK's own isReady answer
     * is used.
     */
    protected boolean isInterstitialReadyToShow(){
        if(isInterstitialNull())
            return false;

        if(mAdNetwork_ == 2)
            return mInterstitial_Admob != null;

        return mInterstitial.isReady();
    }

    /**
     * Callers treat true as "no interstitial support" and return at once, which keeps every MAX
     * call below it from running on a null object.
     */
    protected boolean isInterstitialNull(){
        if(mAdNetwork_ == 2) // Admob interstitials are created on load.
            return false;

        return mInterstitial == null;
    }

    /**
     * Replaces the container's content with a freshly created banner of the active network.
     * Nothing happens before mReadyToGetAds, when HelperAPIs.getAndroidVersion() is below 9, when
     * small ads are forced, when banner special treatment is 1, or when the webview flag blocks
     * banners.
     */
    protected void GetAds(ViewGroup viewPlacement)
    {
        if(!mReadyToGetAds)
            return;

        boolean adsForceSmall = false;
        boolean adsForceMediumTablet = false;


        // Pick the banner type by screen bucket when large ads are not allowed.
        if(!GetLargeAdsOk()) {
            // With large ads not allowed, bucket 2 always uses the medium-tablet banner id, while
            // bucket 1 on a screen over 500 dp in both directions sets adsForceSmall as well; for
            // example bucket 1 at 600 x 800 dp creates no banner at all.
            if(getResources().getInteger(R.integer.bucket) == 2)
                adsForceMediumTablet = true;

            if(getResources().getInteger(R.integer.bucket) == 1) {
                if(mDpWidth_Core > 500 && mDpHeight_Core > 500) {
                    adsForceSmall = true;
                    adsForceMediumTablet = true;
                }
            }
        }

        if(HelperAPIs.getAndroidVersion() >= 9){
            if(!adsForceSmall && mBannerSpecialTreatment != 1 && !mBlockBannersDueToWebViewBug) {
                if (mAdNetwork_ == 2) {
                    // Recreate an 'empty' banner ad, since we can't run loadAd() twice on the same one.
                    if(mBannerAdView_Admob != null){
                        mBannerAdView_Admob.destroy();
                        mBannerAdView_Admob = null;
                    }

                    mBannerAdView_Admob = new AdView(this);
                    // LEADERBOARD when large ads are allowed, otherwise the standard BANNER size.
                    if(GetLargeAdsOk())
                        mBannerAdView_Admob.setAdSize(AdSize.LEADERBOARD);
                    else
                        mBannerAdView_Admob.setAdSize(AdSize.BANNER);
                    // The Google path ignores the screen-bucket flags and always uses the Admob
                    // banner id.
                    mBannerAdView_Admob.setAdUnitId(Get_AdmobBannerID());

                    // Clearing the container first stops an earlier banner view from staying
                    // beside the new one.
                    viewPlacement.removeAllViews();

                    FrameLayout.LayoutParams bannerLP = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );

                    viewPlacement.addView(mBannerAdView_Admob, bannerLP);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    mBannerAdView_Admob.loadAd(adRequest);

                    mBannerAdView_Admob.setAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            // Code to be executed when the user clicks on an ad.
                            Log.i("AIFACTORYLOG", "Banner onAdClicked");
                        }

                        @Override
                        public void onAdClosed() {
                            // Code to be executed when the user is about to return
                            // to the app after tapping on an ad.
                            Log.i("AIFACTORYLOG", "Banner onAdClosed");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // Code to be executed when an ad request fails.
                            Log.i("AIFACTORYLOG", "Banner onAdFailedToLoad: "+adError.toString());
                        }

                        @Override
                        public void onAdLoaded() {
                            // Code to be executed when an ad finishes loading.
                            Log.i("AIFACTORYLOG", "Banner onAdLoaded");
                        }

                        @Override
                        public void onAdOpened() {
                            // Code to be executed when an ad opens an overlay that
                            // covers the screen.
                            Log.i("AIFACTORYLOG", "Banner onAdOpened");
                        }
                    });
                } else {
                    // Recreate an 'empty' banner ad, since we can't run loadAd() twice on the same one.
                    if (mBannerAdView != null) {
                        mBannerAdView.destroy();
                        mBannerAdView = null;
                    }

                    // Id choice: devices reporting the amazon manufacturer take their own id;
                    // other devices take the medium-tablet id when flagged, else the default
                    // banner id.
                    String bannerKeyToUseForThisUser = Get_BannerID();
                    if (IsAmazonDevice())
                        bannerKeyToUseForThisUser = Get_BannerID_Amazon();
                    else {
                        if (adsForceMediumTablet) {
                            bannerKeyToUseForThisUser = Get_BannerID_GP_MediumTablet();
                        }
                    }

                    mBannerAdView = new MaxAdView(bannerKeyToUseForThisUser, this);

                    // These first params give the view the dimension's fixed height, but addView
                    // below replaces them with match-parent params, so the container decides the
                    // final size.
                    int bannerHeight = getResources().getDimensionPixelSize(R.dimen.banner_height);

                    FrameLayout.LayoutParams bannerLP = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            bannerHeight);
                    bannerLP.gravity = Gravity.CENTER;

                    mBannerAdView.setLayoutParams(bannerLP);

                    mBannerAdView.setBackgroundColor(Color.TRANSPARENT);

                    mBannerAdView.setListener(mBannerListener);

                    // Extra parameter passed to MAX only alongside the medium-tablet id.
                    if (adsForceMediumTablet)
                        mBannerAdView.setExtraParameter("force_banner", "true");

                    // Cleared right before adding, so the container holds exactly one banner view.
                    viewPlacement.removeAllViews();

                    bannerLP = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );

                    viewPlacement.addView(mBannerAdView, bannerLP);

                    mBannerAdView.loadAd();
                }
            }
        }
    }

    /**
     * Hourly foreground limit in MB from service parameter 31, or 60 when unbound or when the
     * service returns -1; the data monitor multiplies it by 1000000, so 60 becomes 60000000 bytes.
     */
    protected int GetDataLimitForHourInFocus() {
        if(mBoundService != null){
            int dataLimitMB = mBoundService.GetAIFNETParameter(31);

            if(dataLimitMB != -1){
                return dataLimitMB;
            }
        }

        return 60;
    }

    /**
     * Service parameter 15, or 4 when the service is not bound or returns -1.
     */
    protected int GetMoreGamesFrequency() {
        if(mBoundService != null){
            int frequency = mBoundService.GetAIFNETParameter(15);

            if(frequency != -1){
                return frequency;
            }
        }

        return 4;
    }

    /**
     * True only while the service is bound and parameter 30 is positive.
     */
    protected boolean GetShowPaidLink() {
        return mBoundService != null && mBoundService.GetAIFNETParameter(30) > 0;
    }

    /**
     * Both arguments are ignored; the result only says whether the service is bound.
     */
    protected boolean GetShowPopupNow(boolean onCreate, boolean check) {
        return mBoundService != null;
    }

    /**
     * True only while the service is bound and parameter 19 is positive.
     */
    protected boolean GetStopAdBlocking() {
        return mBoundService != null && mBoundService.GetAIFNETParameter(19) > 0;
    }

    // Called once the ad SDK has initialised; works out the privacy region and continues startup.
    protected void InitAdAndAnalyticsStuff_AfterAdSDKsInit(AppLovinSdkConfiguration initConfig){

        // Without the handler no follow-up message can be posted, so the rest of startup is
        // skipped.
        if(mActivityHandler == null)
            return;

        // MAX ads are muted again after initialisation, matching the setting made in InitAdSDKs
        // before init.
        AppLovinSdk.getInstance( this ).getSettings().setMuted(true);

        /////////////////////////
        // EEA REGION DETECTION
        /////////////////////////

        if(mAdNetwork_ != 2 && initConfig != null){
            // MAX's consent state updates the persisted region: APPLIES gives 1, DOES_NOT_APPLY
            // gives 0, and any other state keeps the stored value, which starts at -1.
            if(initConfig.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES){
                mMAXThinkWereInEEA = 1;
            }else if(initConfig.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY){
                mMAXThinkWereInEEA = 0;
            }
        }

        // isInEEA is not asked for network 1, so for MAX users only the SDK's answer and the
        // stored value decide the region.
        boolean kindOfInEU = false;
        if(mAdNetwork_ != 1 ){
            kindOfInEU = isInEEA();
        }

        mAllowAnalytics = false;

        // Treat the user as in the EEA unless it is known otherwise.
        if(kindOfInEU || mMAXThinkWereInEEA == 1 || mMAXThinkWereInEEA == -1){
            // An unknown region (-1) is treated as EEA here, which keeps the stricter privacy path
            // until MAX reports otherwise.
            mIsEEAUser = 1;
        }else{
            // Every user not treated as EEA is also marked as US, which selects the CCPA privacy
            // popup and the basic US notice.
            mIsEEAUser = 0;
            mIsUSAUser = 1;
        }

        // Forced non-personalised builds always mark themselves subject to GDPR in the IAB
        // preference, regardless of region.
        if(Get_ForceNonPersonalisedAds()){
            setIABConsent_SubjectToGDPR(true);
        } else{
            setIABConsent_SubjectToGDPR(mIsEEAUser == 1);
        }

        if(mIsEEAUser != 1) {
            // Crash collection is switched on here only outside the EEA; EEA users get it when
            // they accept BASE_DIALOG_PRIVACY.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        // No personalised ads until consent has been given.
        if(mGDPRConsentGiven == -1 && !mConsentInitDone)
        {
            // mConsentInitDone is persisted, so this "no consent" call to MAX runs once per
            // install rather than on every start.
            AppLovinPrivacySettings.setHasUserConsent(false, this);
            mConsentInitDone = true;
        }

        // Free builds with a privacy policy, whose user may not use data yet, get crash collection
        // off, the game locked, and BASE_DIALOG_PRIVACY queued through MESSAGE_SHOW_PRIVACY; its
        // Yes button resumes startup.
        if(!IsVersionPaid() && DoPrivacyPolicy() && !GetOkToUseData())
        {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

            mGameLocked = true;
            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_SHOW_PRIVACY));
        }
        else {
            // A US user who has neither seen the basic notice nor accepted privacy gets the
            // one-off notice; its Yes button continues with ShowGDPRorResumeApp.
            if (mIsUSAUser == 1 && !mPrivacyShown_US && !mPrivacyAccepted_) {
                mGameLocked = false;

                // mOrientationChange skips the dialogs when the activity is only being recreated,
                // so they are not shown again on rotation.
                if(!mOrientationChange) {
                    showDialog(BASE_DIALOG_PRIVACY_BASIC);
                }
            } else {
                mGameLocked = false;

                if(!mOrientationChange) {
                    // Message 802 is handled by the core; otherwise consent checking starts at
                    // once.
                    if (usingNewPermissionSystemForExternalStorage()) {
                        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(802));
                    } else {
                        ShowGDPRorResumeApp();
                    }
                } else {
                    // The user was just rotating the device.
                    mReadyToGetAds = true;
                }
            }
        }
    }

    // Starts ads, the promo service and data monitoring once the privacy checks are done.
    protected void InitAdAndAnalyticsStuff_AfterPrivacyPopup() {
        // For an EEA or unknown-region user who has not accepted, the activity is finished here and
        // nothing else starts.
        if(!GetOkToUseData()) {
            finish();
            return;
        }

        if(mActivityHandler == null)
            return;

        // On the very first run the popup clock starts now, so no interstitial can appear until
        // one full gap has passed.
        if(mFirstStartup)
            mTimeOfLastInterstitial = SystemClock.uptimeMillis();

        // From here GetAds, initInterstitials and attemptCacheInterstitial stop returning early.
        mReadyToGetAds = true;

        // Creates the MAX interstitial before initAIFNET starts and binds the promo service.
        initInterstitials();

        initAIFNET();

        ///////////////////
        // CHECK DATA
        ///////////////////

        if(!IsVersionPaid()){
            // m_pInfo supplies the uid for the data monitor and the getCurrentDataUsage methods;
            // the monitor is only ever posted after it is set.
            try {
                PackageManager packageManager = getPackageManager();
                m_pInfo = packageManager.getPackageInfo(getPackageName(), 0);

                long receivedAtStart = TrafficStats.getUidRxBytes(m_pInfo.applicationInfo.uid);
                long sentAtStart = TrafficStats.getUidTxBytes(m_pInfo.applicationInfo.uid);

                // TrafficStats returns UNSUPPORTED where per-uid counters are missing; in that
                // case no monitoring starts.
                if(receivedAtStart != TrafficStats.UNSUPPORTED && sentAtStart != TrafficStats.UNSUPPORTED){
                    int connection = getNetworkConnection();

                    // Just initialise all the data points currently.
                    for(int i=0; i<DATA_PERIODS_LOGGED; i++){
                        // Filling every slot with the current total makes all differences start at
                        // 0, and marking every slot as foreground keeps the all-day background
                        // check off for the first 24 hours.
                        mNetworkLog[i] = connection;
                        mRunningLog[i] = true;
                        mDataUsage[i] = receivedAtStart + sentAtStart;
                    }

                    // Moves on from slot 0 so the first monitor run writes a new slot and compares
                    // it with the starting total.
                    mDataUsageIndex += 1;

                    // Start data monitor timers for killing the app on high data usage.
                    if(GetRunningDataTracker() > 0) {
                        // Parameter 32 at 0 or below disables the monitor; without the service the
                        // value is 1, so it normally runs.
                        if (mDataMonitorHandler != null && mDataMonitorRunnable != null) {
                            mDataMonitorHandler.postDelayed(mDataMonitorRunnable, DATA_CHECK_PERIOD);
                        }
                    }
                }

            }catch(PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Lower-casing first makes the compare case-insensitive, so "Amazon" and "AMAZON" both match.
     */
    protected boolean IsAmazonDevice() {
        String manufacturer = Build.MANUFACTURER;
        manufacturer = manufacturer.toLowerCase();

        return manufacturer.equals("amazon");
    }

    /**
     * Subclasses return true to drop banners: GetAdNetwork then gives 0 and the popup percentages
     * give 100.
     */
    protected boolean isTooSmallForBannerAds(){
        return false;
    }

    /**
     * Applies privacy flags before starting the chosen ad SDK: US detection, the limit-ad-tracking
     * setting, CCPA flags, a background advertising-id check, then GetAdNetwork and SDK init,
     * whose callback continues with InitAdAndAnalyticsStuff_AfterAdSDKsInit.
     */
    protected void InitAdSDKs(){
        if(isInUSA())
            mIsUSAUser = 1;

        // The advertising id is read asynchronously, so check the 'limit ad tracking' setting here as well.
        if(!mUserHasOptedOut_CCPA) {
            // The secure setting is read synchronously here, because the advertising-id task below
            // only finishes later.
            boolean optOut = false;

            try {
                // A missing setting throws SettingNotFoundException, which leaves optOut false.
                optOut = Settings.Secure.getInt(getContentResolver(), "limit_ad_tracking") != 0;
            } catch (Settings.SettingNotFoundException e) {

            }

            if (optOut){
                mUserHasOptedOut_CCPA = true;
                // Saved right away so the opt-out holds even if startup stops before settings are
                // saved again.
                SaveAppSettings();
            }
        }

        // Runs before SDK initialisation below, so the opt-out flags are already set when the SDK
        // starts.
        setCCPAFlags();

        if(!mUserHasOptedOut_CCPA)
        {
            // Only needed while not yet opted out; the task can switch the flag on and then saves
            // and re-applies the flags.
            new GetAdTrackingTask().execute();
        }

        GetAdNetwork();

        if(mAdNetwork_ == 2){
            // The Google path passes a null configuration, so the MAX consent-state branch is
            // skipped and the region comes from isInEEA and the stored value.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    InitAdAndAnalyticsStuff_AfterAdSDKsInit(null);
                }
            });
        }else{
            // MAX needs the "max" mediation provider and the mute setting applied before
            // initializeSdk.
            AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
            AppLovinSdk.getInstance( this ).getSettings().setMuted(true);
            // Initialize the AppLovin SDK, while providing a callback to be called once the SDK has finished initializing.
            AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration initConfig) {
                    InitAdAndAnalyticsStuff_AfterAdSDKsInit(initConfig);
                }
            } );
        }
    }

    /////////////////////////////////////////////////////////////
    // Reads the advertising ID setting to detect an opt-out
    /////////////////////////////////////////////////////////////
    private class GetAdTrackingTask extends AsyncTask<String, Integer, String> {
        /**
         * Runs on a worker thread because the advertising-id client blocks. It returns a single
         * space when tracking is limited, the advertising id when available, and "---" otherwise,
         * but onPostExecute ignores the value and only reacts to mHasOptOutSettingChanged.
         */
        @Override
        protected String doInBackground(String... params) {
            AdvertisingIdClient.Info idInfo = null;

            try {
                if(IsAmazonDevice()){
                    try {
                        // Devices with the amazon manufacturer read the limit_ad_tracking secure
                        // setting instead of the Play advertising-id client.
                        boolean optedOut = Settings.Secure.getInt(getContentResolver(), "limit_ad_tracking") != 0;
                        if (optedOut) {
                            // Only a switch from not-opted-out raises mHasOptOutSettingChanged, so
                            // an opt-out already stored causes no repeated save.
                            if (!mUserHasOptedOut_CCPA) {
                                mHasOptOutSettingChanged = true;
                                mUserHasOptedOut_CCPA = true;
                            }

                            return " ";
                        }

                    } catch (Settings.SettingNotFoundException e) {

                    }
                }else{
                    // A Play services error skips the checks below and ends with "---", leaving
                    // the opt-out state unchanged.
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                    if (idInfo != null && idInfo.isLimitAdTrackingEnabled()) {
                        if (!mUserHasOptedOut_CCPA) {
                            mHasOptOutSettingChanged = true;
                            mUserHasOptedOut_CCPA = true;
                        }

                        return " ";
                    }
                }

            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services.
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                if(!IsAmazonVersion()){
                    e.printStackTrace();
                }
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
                e.printStackTrace();
            }

            if(idInfo != null) {
                return idInfo.getId();
            }

            return "---";
        }

        @Override
        protected void onPostExecute(String userID) {
            // Back on the UI thread, settings are saved and flags re-applied only if the
            // background check changed the opt-out.
            if(mHasOptOutSettingChanged){
                SaveAppSettings();
                setCCPAFlags();
            }
        }
    }

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute on the UI thread.
     */
    private boolean mHasOptOutSettingChanged = false;

    /**
     * The opt-out is pushed to MAX, the Facebook data-processing options and Vungle only when
     * opted out; the IAB US privacy preference is written in both cases, so it always follows the
     * current flag.
     */
    protected void setCCPAFlags(){
        if(mUserHasOptedOut_CCPA){
            AppLovinPrivacySettings.setDoNotSell(true, this);
            AdSettings.setDataProcessingOptions( new String[]{"LDU"}, 1, 1000 );
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT);
        }
        setIABConsent_CCPA(mUserHasOptedOut_CCPA);
    }

    /**
     * Per-game configuration supplied by each subclass: ad unit ids, privacy behaviour, promo
     * defaults and settings persistence.
     */
    public abstract boolean DoPrivacyPolicy();
    public abstract int Get_AdContainerID();
    /**
     * Returning true forces the Google network, marks the user subject to GDPR, skips the
     * advertising-id consent check and hides the personalised-ad controls in the dialogs.
     */
    public boolean Get_ForceNonPersonalisedAds(){ return false; }

    public abstract String Get_BannerID();
    public abstract String Get_BannerID_Amazon();
    public String Get_SmaatoUnifiedBiddingID_Interstitial() {return null; }
    public String Get_SmaatoUnifiedBiddingID_Banner() {return null; }
    public abstract String Get_InterstitialID(); // Applovin
    public abstract String Get_InterstitialID_Amazon(); // Amazon
    public abstract String Get_AdmobBannerID();
    public abstract String Get_AdmobInterstitialID();
    public abstract boolean Get_TargettingChildren();

    public abstract boolean GetLargeAdsOk();
    public abstract String Get_BannerID_GP_MediumTablet();
    public abstract String Get_VungleAppID();
    public abstract String Get_Analytics_TrackingID();
    public abstract String Get_Analytics_SampleRate();
    public abstract boolean GetAppAboutToShowCrossPromotionScreen();
    public abstract boolean GetAIFNET_AreWeAtStartOfApp();
    public abstract int GetAIFNET_Default_Pop();
    public abstract int GetAIFNET_Default_StartPop();
    public abstract boolean NeedsLicenceCheck();
    /**
     * Called after privacy, consent and opt-out changes to write them; the values added here are
     * written through saveSettings_Base.
     */
    public abstract void SaveAppSettings();
    public void runAfterAIFNETConnect(){}

    @Override
    public boolean IsVersionPaid() {
        return false;
    }

    /**
     * These values are used as service parameter ids, not percentages, when the package name
     * matches none of the listed games.
     */
    public int GetAIFNET_Pop(){
        return 100;
    }
    public int GetAIFNET_MidPop(){
        return 100;
    }
    public int GetAIFNET_StartPop(){
        return 100;
    }

    /**
     * attemptShowInterstitial compares uptime since the last popup against this value.
     */
    public long getTimeBetweenInterstitials(){
        return TIME_BETWEEN_INTERSTITIALS;
    }

    /**
     * True only on counts listed in showPaidPromotionIntervals, with the Play Store installed,
     * outside the Amazon build, and when the game promotes its paid version; for example a count
     * of 12 qualifies and 13 does not.
     */
    protected boolean needToShowPaidPromotionDialog() {
        if(!mGooglePlayStoreInstalled)
            return false;

        if(IsAmazonVersion())
            return false;

        boolean showPaidPromo = false;

        for(int i = 0; i< showPaidPromotionIntervals.length; i++) {
            if (mShowPopupAdCount == showPaidPromotionIntervals[i])
                showPaidPromo = true;
        }

        return showPaidPromo && shouldAppPromotePaidVersion();
    }

    public boolean shouldAppPromotePaidVersion(){
        return true;
    }

    public String getPaidPromoText() {
        return getString(R.string.paid_version_promo_2);
    }

    /**
     * Builds other than the Amazon version report true without asking; the Amazon version asks
     * GoogleApiAvailability, where 0 is the success code.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        if(!IsAmazonVersion())
            return true;

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == 0;
    }

    /**
     * Returns 3 when this package name contains one of the listed games and otherGame exactly
     * equals one of that game's listed siblings, else 0. The checks run in order, so a name
     * containing "spades" never reaches the later branches. prepareMoreGamesLayout stores the
     * result as a special value.
     */
    public int getGameSpecificHardcodedPushes(String otherGame){
        String myGame = getPackageName();

        if(myGame.contains("spades")) {
            if(otherGame.contentEquals("uk.co.zalnovik.hearts"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.euchre"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.ginrummy"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.solitaire"))
                return 3;
        } else if(myGame.contains("backgammon")) {
            if(otherGame.contentEquals("uk.co.zalnovik.solitaire"))
                return 3;
        } else if(myGame.contains("euchre")) {
            if(otherGame.contentEquals("uk.co.zalnovik.ginrummy"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.spades"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.hearts"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.solitaire"))
                return 3;
        } else if(myGame.contains("ginrummy")) {
            if(otherGame.contentEquals("uk.co.zalnovik.hearts"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.spades"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.euchre"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.solitaire"))
                return 3;
        } else if(myGame.contains("hearts")) {
            if(otherGame.contentEquals("uk.co.zalnovik.spades"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.ginrummy"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.euchre"))
                return 3;

            if(otherGame.contentEquals("uk.co.zalnovik.solitaire"))
                return 3;
        }

        return 0;
    }

    ///////////////////////////////////
    // Data monitors for killing games
    ///////////////////////////////////
    private Handler mDataMonitorHandler = new Handler();

    /**
     * Cumulative received plus sent bytes for this app's uid at each 15-minute sample; differences
     * between slots give usage over that span.
     */
    private long mDataUsage[] = new long[DATA_PERIODS_LOGGED];
    /**
     * Foreground flag at each sample; onResume also updates the slot written last.
     */
    private boolean mRunningLog[] = new boolean[DATA_PERIODS_LOGGED];
    /**
     * NETWORK_* connection type at each sample.
     */
    private int mNetworkLog[] = new int[DATA_PERIODS_LOGGED];
    /**
     * Slot the next sample will write; wraps from 95 back to 0.
     */
    private int mDataUsageIndex = 0;

    private PackageInfo m_pInfo = null; // Returned from package manager service

    /**
     * Wi-Fi takes priority when both Wi-Fi and mobile report connected; a null ConnectivityManager
     * gives NETWORK_NONE.
     */
    protected int getNetworkConnection(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifiConnected = false;
        boolean mobileConnected = false;

        if(cm != null){
            NetworkInfo networkWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkWifi != null)
                wifiConnected = networkWifi.isConnected();

            NetworkInfo networkMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkMobile != null)
                mobileConnected = networkMobile.isConnected();
        }

        if (wifiConnected) {
            return NETWORK_WIFI;
        } else if (mobileConnected) {
            return NETWORK_MOBILE;
        }else{
            return NETWORK_NONE;
        }
    }

    /**
     * 0 until InitAdAndAnalyticsStuff_AfterPrivacyPopup has read the package info; after that the
     * running total for this app's uid, which can be UNSUPPORTED.
     */
    public long getCurrentDataUsage_Received(){
        if(m_pInfo == null)
            return 0;

        return TrafficStats.getUidRxBytes(m_pInfo.applicationInfo.uid);
    }

    public long getCurrentDataUsage_Sent(){
        if(m_pInfo == null)
            return 0;

        return TrafficStats.getUidTxBytes(m_pInfo.applicationInfo.uid);
    }

    /**
     * Service parameter 32, or 1 when unbound or -1; a value of 0 or less stops the monitor from
     * being posted or reposted.
     */
    protected int GetRunningDataTracker() {
        if(mBoundService != null){
            int tracker = mBoundService.GetAIFNETParameter(32);
            if(tracker != -1){
                return tracker;
            }
        }

        return 1;
    }

    /**
     * Each run writes one sample and compares it with the samples 15 minutes, one hour and about
     * 24 hours earlier, possibly finishing the activity. It reposts itself only when no kill
     * happened and tracking is still enabled, so an UNSUPPORTED reading or a kill ends monitoring.
     */
    private final Runnable mDataMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            long receivedNow = TrafficStats.getUidRxBytes(m_pInfo.applicationInfo.uid);
            long sentNow = TrafficStats.getUidTxBytes(m_pInfo.applicationInfo.uid);

            if(receivedNow == TrafficStats.UNSUPPORTED || sentNow == TrafficStats.UNSUPPORTED) {
                // Do nothing, can no longer get data information.
            } else{
                // Any earlier pause is lifted first; the foreground branch below sets it again if
                // this period used a third of the hourly limit.
                mPauseInterstitials = false;

                int connection = getNetworkConnection();
                // The slot at the current index is overwritten, so the value held there from 24
                // hours ago is lost only now.
                mNetworkLog[mDataUsageIndex] = connection;
                mRunningLog[mDataUsageIndex] = mRunningForeground;

                mDataUsage[mDataUsageIndex] = receivedNow + sentNow;

                // Previous 15 minute reading.
                int previousIndex = mDataUsageIndex - 1;
                // At index 0 the previous slot wraps to 95.
                if(previousIndex < 0)
                    previousIndex += DATA_PERIODS_LOGGED;

                // Reading from an hour ago.
                int previousIndex4 = mDataUsageIndex - 4;
                // For example index 2 gives 2 - 4 = -2, and -2 + 96 = 94.
                if(previousIndex4 < 0)
                    previousIndex4 += DATA_PERIODS_LOGGED;

                // Oldest reading, 24 hours ago.
                int previousIndex96 = mDataUsageIndex + 1;
                // The slot after the current one holds the oldest value, written 95 periods
                // earlier; at index 95 it wraps to 0.
                if(previousIndex96 > DATA_PERIODS_LOGGED - 1)
                    previousIndex96 = 0;

                // For example 5000000 bytes now and 4800000 in the previous slot gives 200000
                // bytes used in the last period.
                long dataUsedSinceLastPeriod = mDataUsage[mDataUsageIndex] - mDataUsage[previousIndex];
                long dataUsedSinceHourAgo = mDataUsage[mDataUsageIndex] - mDataUsage[previousIndex4];

                long dataUsedIn24Hours = mDataUsage[mDataUsageIndex] - mDataUsage[previousIndex96];

                // The background limit starts at 100000 bytes; the foreground limit is
                // GetDataLimitForHourInFocus() MB, 60000000 bytes by default.
                long dataLimitB_Back = DATA_SINGLE_THRESHOLD_BACKGROUND;
                long dataLimitB_Fore = GetDataLimitForHourInFocus() * 1000000L;

                boolean inBackground = false;

                // If either of the last two samples was in the foreground, the period counts as
                // foreground and the foreground limit replaces the background one.
                if(mRunningLog[mDataUsageIndex] || mRunningLog[previousIndex]) {
                    dataLimitB_Back = dataLimitB_Fore;
                }else{
                    inBackground = true;
                }

                boolean isMobile = false;

                // If both of the last two readings were on a mobile network.
                if(mNetworkLog[mDataUsageIndex] == NETWORK_MOBILE && mNetworkLog[previousIndex] == NETWORK_MOBILE){
                    // Both ends of the period must be on mobile; a Wi-Fi sample at either end
                    // counts as not mobile.
                    isMobile = true;
                }

                if(inBackground){
                    if(dataUsedSinceLastPeriod >= dataLimitB_Back) {
                        // One background period at or above the limit reports the event and
                        // finishes the activity; the amount is passed in whole MB, truncated, so
                        // 2500000 bytes reports 2.
                        if(KillAppDueToDataUsage(true, (int)(dataUsedSinceLastPeriod / 1000000), 15, isMobile)){
                            return;
                        }
                    }

                    // Banners are destroyed while the app sits in the background; onResume
                    // recreates one when the banner field is null.
                    if(mBannerAdView != null || mBannerAdView_Admob != null){
                        Log.i("AIFACTORYLOG", "Kill Ad Views due to app in background");
                        killAdViews(false);
                    }
                }else{
                    // Hourly data limit.
                    if(dataUsedSinceHourAgo >= dataLimitB_Back) {
                        // An hour at or above the foreground limit is reported, but
                        // KillAppDueToDataUsage finishes only on mobile; on Wi-Fi it returns false
                        // and monitoring goes on.
                        if(KillAppDueToDataUsage(false, (int)(dataUsedSinceHourAgo / 1000000), 60, isMobile)){
                            return;
                        }
                    }else if(dataUsedSinceLastPeriod >= dataLimitB_Back / 3){
                        String mobileString = "Wifi";

                        if(isMobile)
                            mobileString = "Mobile";

                        // Prefix of SIM and network country codes, the same format
                        // KillAppDueToDataUsage uses.
                        String sim = mSimCountry + "_" + mNetworkCountry + "_";

                        trackerSend("AdsPausedForDataLimit", sim + "Foreground", mobileString, (int)(dataUsedSinceLastPeriod / 1000000));

                        mPauseInterstitials = true;
                    }
                }

                // If the app has not been in the foreground for a whole day, check the daily background usage.
                boolean backgroundAllDay = true;

                // backgroundAllDay stays true only when none of the 96 slots was marked foreground,
                // meaning a full day in the background.
                for(int i=0; i<DATA_PERIODS_LOGGED; i++){
                    // Initialisation marks every slot as foreground, so backgroundAllDay can only
                    // hold after 96 consecutive background samples.
                    if(mRunningLog[i]){
                        backgroundAllDay = false;
                        break;
                    }
                }

                // The 5000000-byte daily check runs in both branches but, because of the rule
                // above, in practice only after a whole day in the background.
                if(backgroundAllDay && dataUsedIn24Hours >= DATA_96_THRESHOLD_BACKGROUND){
                    if(KillAppDueToDataUsage(true, (int)(dataUsedIn24Hours / 1000000), 24*60, isMobile)){
                        return;
                    }
                }

                // Advances to the next slot after all checks, wrapping from 95 to 0.
                mDataUsageIndex++;

                if(mDataUsageIndex >= DATA_PERIODS_LOGGED){
                    mDataUsageIndex = 0;
                }

                // The parameter is read again on every run, so the service can switch monitoring
                // off at any time.
                if(GetRunningDataTracker() > 0){
                    if(mDataMonitorHandler != null && mDataMonitorRunnable != null)
                        mDataMonitorHandler.postDelayed(mDataMonitorRunnable, DATA_CHECK_PERIOD);
                }
            }
        }
    };

    /**
     * Reports the event, then finishes the activity when on mobile or in the background and
     * returns true, so the monitor returns without reposting. Foreground Wi-Fi use is only
     * reported and gives false.
     */
    protected boolean KillAppDueToDataUsage(boolean isBackground, int amount, int timeLimit, boolean isMobile){
        String mobileString = "NotMobile";

        if(isMobile)
            mobileString = "Mobile";

        String sim = mSimCountry + "_" + mNetworkCountry + "_";

        // The event name depends on mobile or not, while the label records the SIM prefix,
        // background or foreground, and connection type; the time limit in minutes goes as text.
        String killString = "HighDataUsage";
        if(isMobile)
            killString = "KilledDueToDataUsage";

        if(isBackground) {
            trackerSend(killString, sim + "Back_" + mobileString, String.valueOf(timeLimit), amount);
        }else{
            trackerSend(killString, sim + "Fore_" + mobileString, String.valueOf(timeLimit), amount);
        }

        if(isMobile || isBackground){
            finish(); // Leave the app entirely.

            return true;
        }

        return false;
    }

    /**
     * This wrapper and the three below pass straight to the bound service, falling back to false,
     * -1, null and 0 when it is not bound.
     */
    protected boolean GetAIFNETDownloadedThisSession() {
        if(mBoundService != null) {
            return mBoundService.GetAIFNETDownloadedThisSession();
        }

        return false;
    }

    protected int GetAIFNETParameter(int which) {
        if(mBoundService != null){
            return mBoundService.GetAIFNETParameter(which);
        }

        return -1;
    }

    protected String GetAIFNETStringParameter(int which) {
        if(mBoundService != null){
            return mBoundService.GetAIFNETStringParameter(which);
        }

        return null;
    }

    protected int GetSpecialMoreGamesTreatment(String packageName) {
        if(mBoundService != null){
            return mBoundService.getMoreGamesSpecialTreatment(packageName);
        }

        return 0;
    }

    /**
     * The Android version from HelperAPIs is passed so the service can choose a mode for this
     * version; 0 when unbound.
     */
    protected int GetSpecialAdMode(boolean isBanner){
        if(mBoundService != null){
            int version = HelperAPIs.getAndroidVersion();

            return mBoundService.getSpecialAdMode(isBanner, version);
        }

        return 0;
    }

    /**
     * Picks the service parameter id by substring of this package name, in the order shown, so the
     * first match wins. Too-small screens give 100, no service gives -1, and a missing parameter
     * gives GetAIFNET_Default_Pop(). GetAdNetwork treats a result above 100 as no ads at all.
     */
    protected int GetPopupAdPercentage(){
        if(isTooSmallForBannerAds())
            return 100;

        if(mBoundService != null){
            // Some games have their own parameter.
            String packageName = getPackageName();

            int id;
            if(packageName.contains("chess")){
                id = 5;
            }else if(packageName.contains("checkers")){
                id = 4;
            }else if(packageName.contains("spades")) {
                id = 6;
            } else if(packageName.contains("ginrummy")) {
                id = 10;
            } else if(packageName.contains("hearts")) {
                id = 9;
            } else if(packageName.contains("backgammon")) {
                id = 8;
            } else if(packageName.contains("euchre")) {
                id = 12;
            } else if(packageName.contains("solitaire")) {
                id = 3;
            } else if(packageName.contains("zalnovik.rr")) {
                id = 7;
            } else if(packageName.contains("sudoku")) {
                id = 11;
            } else {
                // A package matching no listed name uses GetAIFNET_Pop() as the id, 100 unless a
                // subclass overrides it.
                id = GetAIFNET_Pop();
            }

            int percentage = mBoundService.GetAIFNETParameter(id);

            if(percentage == -1){
                percentage = GetAIFNET_Default_Pop();
            }

            return percentage;
        }

        return -1;
    }

    /**
     * Same lookup with start-of-app parameter ids; spades and ginrummy use the same ids as
     * GetPopupAdPercentage, and the fallbacks are GetAIFNET_StartPop() and
     * GetAIFNET_Default_StartPop().
     */
    protected int GetPopupAdPercentage_Start(){
        if(isTooSmallForBannerAds())
            return 100;

        if(mBoundService != null){
            // Some games have their own parameter.
            String packageName = getPackageName();

            int id;
            if(packageName.contains("chess")){
                id = 20;
            }else if(packageName.contains("checkers")){
                id = 22;
            }else if(packageName.contains("spades")) {
                id = 6;
            } else if(packageName.contains("ginrummy")) {
                id = 10;
            } else if(packageName.contains("hearts")) {
                id = 26;
            } else if(packageName.contains("backgammon")) {
                id = 25;
            } else if(packageName.contains("euchre")) {
                id = 29;
            } else if(packageName.contains("solitaire")) {
                id = 21;
            } else if(packageName.contains("zalnovik.rr")) {
                id = 24;
            } else if(packageName.contains("sudoku")) {
                id = 28;
            } else {
                id = GetAIFNET_StartPop();
            }

            int percentage = mBoundService.GetAIFNETParameter(id);

            if(percentage == -1){
                percentage = GetAIFNET_Default_StartPop();
            }

            return percentage;
        }

        return -1;
    }

    /**
     * After-hand variant: id 3 when no name matches, solitaire included, and 0 percent when the
     * parameter is missing; unlike the other two it has no too-small check.
     */
    protected int GetPopupAdPercentage_AfterHand(){
        if(mBoundService != null){
            // Some games have their own parameter.
            String packageName = getPackageName();

            int id = 3;
            if(packageName.contains("chess")){
                id = 5;
            }else if(packageName.contains("checkers")){
                id = 4;
            }else if(packageName.contains("spades")) {
                id = 23;
            } else if(packageName.contains("ginrummy")) {
                id = 27;
            } else if(packageName.contains("hearts")) {
                id = 17;
            } else if(packageName.contains("backgammon")) {
                id = 8;
            } else if(packageName.contains("euchre")) {
                id = 12;
            } else if(packageName.contains("zalnovik.rr")) {
                id = 7;
            } else if(packageName.contains("sudoku")) {
                id = 11;
            }

            int percentage = mBoundService.GetAIFNETParameter(id);

            if(percentage == -1){
                percentage = 0;
            }

            return percentage;
        }

        return -1;
    }

    // Decides which popup to show now: paid promo, new version, promo banner or interstitial.
    protected void attemptShowInterstitial(boolean onCreate, boolean check, boolean isUpgrade, int typeAttempt){
        Log.i("AIFACTORYLOG", "ShowPopupAd called");

        if(IsVersionPaid()) // Paid versions don't show ads
            return;

        // If we don't have an interstitial to show, don't pretend we did.
        if(isInterstitialNull()){
            Log.i("AIFACTORYLOG", "Cancel ad, interstitial is null");
            return;
        }

        if(!mRunningForeground){
            Log.i("AIFACTORYLOG", "Cancel ad, not in foreground");
            return;
        }

        boolean cancel = false;

        if(isUpgrade){
            cancel = true;
        }

        if(check && mStartInterstitialAttempted)
            cancel = true;

        if(cancel)
            return;

        // Marked before any popup is chosen, so a later call with check set is cancelled even if
        // nothing was shown this time.
        mStartInterstitialAttempted = true;

        // Counts every attempt that passes the gates above; for example the 4th such attempt gives
        // the paid promotion.
        mShowPopupAdCount++;

        if(needToShowPaidPromotionDialog()) {
            Log.i("AIFACTORYLOG", "Show PAID PROMO");

            // Each queued popup waits 1800 ms when called from onCreate with screen transitions
            // on, else 20 ms. Returning here skips the time check and leaves
            // mTimeOfLastInterstitial unchanged.
            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_PAID_PROMO_POPUP), onCreate && Get_ScreenTransitions() ? 1800 : 20);

            return;
        }

        long newTime = SystemClock.uptimeMillis();

        // For example, with the last popup at 100000 ms uptime and now at 130000 ms, 30000 <
        // 60000, so nothing is shown.
        if((newTime - mTimeOfLastInterstitial) < getTimeBetweenInterstitials()) {
            Log.i("|","LAST POPUP SHOWN TOO RECENTLY");

            return;
        }

        // Stage 0 is the start of the app; stages 1 and 2 use the service's second banner type.
        mAIFNETGameStage = typeAttempt;

        // First ever startup, no popup.
        if(mAIFNETGameStage == 0 && mFirstStartup){
            // mFirstStartup is true only on the very first run, so every later start may show a
            // popup.
            Log.i("AIFACTORYLOG", "FIRST EVER STARTUP, SO NO POPUP");

            return;
        }

        // Number of promo banners the service reports as ready; 0 lets the interstitial message go
        // out below.
        int found = 0;
        boolean showingNewVersion = false;

        if(mBoundService != null){

            showingNewVersion = mBoundService.needToShowNewVersionPopup(GetRunCounter(), IsAmazonVersion(), HelperAPIs.getAndroidVersion());

            if(showingNewVersion){
                // Show new version popup.
                Log.i("AIFACTORYLOG", "SHOW NEW VERSION POPUP");
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_VERSION_POPUP), onCreate && Get_ScreenTransitions() ? 1800 : 20);
                // The new-version popup counts as a popup, so it restarts the gap clock.
                mTimeOfLastInterstitial = SystemClock.uptimeMillis();
            }
        }

        if(!showingNewVersion) {
            if (mBoundService != null) {
                if (mAIFNETGameStage == 0) {
                    // The first argument is 2 for the Amazon build and 1 otherwise; the second is
                    // 1 at stage 0 and 2 at stages 1 and 2.
                    found = mBoundService.TestGetBanner(IsAmazonVersion() ? 2 : 1, 1);
                } else if (mAIFNETGameStage == 1 || mAIFNETGameStage == 2) {
                    found = mBoundService.TestGetBanner(IsAmazonVersion() ? 2 : 1, 2);
                }

                // Is one ready?
                if (found >= 1) {
                    Log.i("AIFACTORYLOG", "AIFNET READY, SO SHOW AIFNET NOW");

                    mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_AIFNET_POPUP), onCreate && Get_ScreenTransitions() ? 1800 : 20);
                    // A ready promo banner replaces the interstitial and restarts the gap clock.
                    mTimeOfLastInterstitial = SystemClock.uptimeMillis();
                } else {
                    if (mAIFNETGameStage == 0) {
                        // Nothing ready: the same request is made with true as the last argument,
                        // and this attempt falls through to the interstitial.
                        mBoundService.GetBanner(IsAmazonVersion() ? 2 : 1, 1, true);
                    } else if (mAIFNETGameStage == 1 || mAIFNETGameStage == 2) {
                        mBoundService.GetBanner(IsAmazonVersion() ? 2 : 1, 2, true);
                    }

                    Log.i("AIFACTORYLOG", "NOT SHOWING AIFNET AT THIS TIME");
                }
            }
        }

        // The gap clock is not set here; handleMessage sets it only when an interstitial is
        // actually shown.
        if(found == 0 && !showingNewVersion) {
            Log.i("AIFACTORYLOG", "SENT INTERSTITIAL MESSAGE TO UI");

            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_INTERSTITIAL), onCreate && Get_ScreenTransitions() ? 1800 : 20);
        }
    }

    // Attempt to load a new interstitial immediately
    protected void attemptCacheInterstitial(){
        if(IsVersionPaid()) // Paid versions don't show ads
            return;

        if(!mReadyToGetAds)
            return;

        if(isInterstitialNull())
            return;

        // Interstitial special mode 1 from the service stops caching entirely.
        if(mInterSpecialTreatment == 1)
            return;

        if(!mPauseInterstitials) {
            // Only cache if we dont already have one cached.
            if (!isInterstitialReadyToShow()) {
                // Only reached when no ad is already waiting, so repeated calls never stack loads
                // on a cached ad.
                boolean cacheIt = true;

                // Check whether the next popup will be the paid promo dialog instead.
                mShowPopupAdCount++;

                // The counter was raised by one to ask about the next attempt; for example at
                // count 3 the next attempt is 4, a promotion count, so nothing is cached.
                if(needToShowPaidPromotionDialog()) {
                    Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, PAID PROMO COMING");
                    cacheIt = false;
                }

                // Restores the counter so this look-ahead has no lasting effect.
                mShowPopupAdCount--;

                // No popup on the very first startup.
                if(cacheIt && GetAIFNET_AreWeAtStartOfApp() && mFirstStartup){
                    // Mirrors the first-startup rule in attemptShowInterstitial, which shows no
                    // popup then.
                    Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, FIRST EVER STARTUP");
                    cacheIt = false;
                }

                if(cacheIt && GetAppAboutToShowCrossPromotionScreen()) {
                    Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, CROSS PROM SCREEN COMING");
                    cacheIt = false;
                }

                // Will show AIFNET next time?
                if (cacheIt) {
                    // If service is not active, just do interstitial.
                    if (mBoundService != null) {
                        // At the start of the app the first banner type is checked; otherwise the
                        // second type is checked.
                        if (GetAIFNET_AreWeAtStartOfApp()) {
                            if (mBoundService.TestGetBanner(IsAmazonVersion() ? 2 : 1, 1) > 0) {
                                Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, AIFNET COMING (STARTUP)");
                                cacheIt = false;
                            } else {
                                Log.i("AIFACTORYLOG", "NO AIFNET THIS TIME (STARTUP)");
                            }
                        } else { // At the end of a game
                            if (mBoundService.TestGetBanner(IsAmazonVersion() ? 2 : 1, 2) > 0) {
                                Log.i("AIFACTORYLOG", "DONT CACHE INTERSTITIAL, AIFNET COMING (ENDOFWIN)");
                                cacheIt = false;
                            } else {
                                Log.i("AIFACTORYLOG", "NO AIFNET THIS TIME (ENDOFWIN)");
                            }
                        }
                    }else{
                        Log.i("AIFACTORYLOG", "AIFNET NOT RUNNING, SO CACHE AD");
                    }
                }

                if (cacheIt) {
                    Log.i("AIFACTORYLOG", "NEXT POPUP WILL BE INTERSTITIAL, SO TRY TO CACHE INTERSTITIAL");

                    // Records whether this load is for the start of the app.
                    if(GetAIFNET_AreWeAtStartOfApp())
                        mWasIntroInterstitial = true;
                    else
                        mWasIntroInterstitial = false;

                    loadInterstitial();
                }
            } else {
                Log.i("AIFACTORYLOG", "INTERSTITIAL ALREADY CACHED, NO NEED TO TEST AGAIN");
            }
        }
    }

    ///////////////////////
    // Privacy region
    ///////////////////////

    protected int mIsEEAUser = -1;
    /**
     * mIsEEAUser above is -1 until region detection sets 1 or 0; this field becomes 1 from isInUSA
     * in InitAdSDKs or for every user detected as non-EEA.
     */
    protected int mIsUSAUser = 0;

    /**
     * Persisted; region detection resets it to false on each SDK initialisation.
     */
    protected boolean mAllowAnalytics = false;
    /**
     * Persisted; nothing in this class clears it once set, and setCCPAFlags pushes it to the ad
     * SDKs.
     */
    protected boolean mUserHasOptedOut_CCPA = false;

    /**
     * -1 not asked or reset, 0 declined, 1 accepted; saved through saveSettings_Base and also
     * written directly by the consent code.
     */
    protected int mGDPRConsentGiven = -1;
    /**
     * Persisted guard so the initial "no consent" call to MAX happens only once.
     */
    protected boolean mConsentInitDone = false;

    /**
     * commit() writes synchronously, so the value is stored before this returns; the key name
     * follows the IAB convention that ad libraries read from default preferences.
     */
    protected void setIABConsent_SubjectToGDPR(boolean subjectToGDPR){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("IABConsent_SubjectToGDPR", subjectToGDPR ? "1" : "0");
        editor.commit();
    }

    /**
     * Stores one of two fixed strings under the IAB US privacy key, chosen by the opt-out flag.
     */
    protected void setIABConsent_CCPA(boolean hasOptedOut){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("IABUSPrivacy_String", hasOptedOut ? "1YYN" : "1YNN");
        editor.commit();
    }

    // The advertising ID seen when consent was last handled.
    protected String mCurrentAdvertisingID = null;

    /**
     * Last MAX banner loaded and interstitial shown, as review creative id, creative id and
     * network name; persisted so the long-press email link can include them.
     */
    protected String mLastBannerLoadedID = null;
    protected String mLastBannerLoadedID2 = null;
    protected String mLastBannerLoadedNetwork = null;
    protected String mLastInterShownID = null;
    protected String mLastInterShownID2 = null;
    protected String mLastInterShownNetwork = null;

    @Override
    public void ShowGDPRorResumeApp(){
        checkIfWeNeedGDPRConsent(this);
    }

    /**
     * Region as reported by MAX: 1 in EEA, 0 outside, -1 unknown; persisted, and -1 is treated as
     * EEA.
     */
    protected int mMAXThinkWereInEEA = -1;

    /**
     * Set once the consent check has run; checkIfAdvertisingIDBlockedMidGame does nothing before
     * that.
     */
    private boolean mGDPRCheckDone = false;
    /**
     * Gates banner and interstitial creation; set after privacy handling, or directly when the
     * activity is only recreated by rotation.
     */
    private boolean mReadyToGetAds = false;

    // Closes the app if the advertising ID was limited or changed while it was running.
    private void checkIfAdvertisingIDBlockedMidGame(final Context context){
        // Only after the consent check and only when an id was recorded; the lookup runs on
        // AsyncTask's executor because the id client blocks.
        if(mGDPRCheckDone && mCurrentAdvertisingID != null){
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String newAdvertisingID = null;

                        if(IsAmazonDevice()){
                            try {
                                ContentResolver contentResolver = getContentResolver();
                                boolean optOut = Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0;

                                String amazonID = Settings.Secure.getString(contentResolver, "advertising_id");
                                if(optOut)
                                    amazonID = null;

                                // A recorded id with tracking now limited ends the activity; the
                                // id comparison below can also end it.
                                if(mCurrentAdvertisingID != null && optOut)
                                    finish();

                                newAdvertisingID = amazonID;
                            } catch (Settings.SettingNotFoundException e) {

                            }
                        }else{
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            newAdvertisingID = adInfo.getId();

                            if(mCurrentAdvertisingID != null && adInfo.isLimitAdTrackingEnabled())
                                finish();
                        }

                        String currentAdvertisingID = mCurrentAdvertisingID;
                        // A different id ends the activity too; for example, recorded "A" and now
                        // "B". The field is copied to a local first because another thread can
                        // change it.
                        if(currentAdvertisingID != null && newAdvertisingID != null && !newAdvertisingID.contentEquals(currentAdvertisingID))
                            finish();

                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only MAX users who may get personalised ads go through the advertising-id check; forced
     * non-personalised builds and other networks continue at once, as do MAX users outside the
     * EEA. For the rest, a background task compares the current id with the stored one, resets
     * consent when it changed or vanished, persists both, and posts MESSAGE_AFTER_GDPR_CHECK.
     */
    private void checkIfWeNeedGDPRConsent(final Context context){
        if(Get_ForceNonPersonalisedAds() || mAdNetwork_ != 1){
            InitAdAndAnalyticsStuff_AfterPrivacyPopup();
            showFinalStartupPopups();
            // Set after startup so the mid-game id check can run on later resumes.
            mGDPRCheckDone = true;
        } else{
            // Both 1 and -1 count as EEA here, so an undetermined region also gets the id check.
            if(mIsEEAUser != 0) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean consentNeedsReset = false;

                        try {
                            if(mActivityHandler == null)
                                finish();

                            String newAdvertisingID = null;

                            if(IsAmazonDevice()){
                                try {
                                    boolean optOut = Settings.Secure.getInt(getContentResolver(), "limit_ad_tracking") != 0;

                                    newAdvertisingID = Settings.Secure.getString( getContentResolver(), "advertising_id" );

                                    if(optOut)
                                        newAdvertisingID = null;

                                } catch (Settings.SettingNotFoundException e) {
                                    newAdvertisingID = null;
                                }
                            }else{
                                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                                newAdvertisingID = adInfo.getId();

                                // A limited id counts as no id, which later leads to the consent
                                // refusal being sent to MAX without a dialog.
                                if(adInfo.isLimitAdTrackingEnabled())
                                    newAdvertisingID = null;
                            }

                            if(newAdvertisingID != null){
                                // A new or changed ad ID needs consent again.
                                if(mCurrentAdvertisingID == null || !newAdvertisingID.contentEquals(mCurrentAdvertisingID)){
                                    // A first or changed id resets consent, so the dialog asks
                                    // again for the new id.
                                    mCurrentAdvertisingID = newAdvertisingID;
                                    consentNeedsReset = true;
                                }
                            }else{
                                // No ID can be read now, so clear our record.
                                if(mCurrentAdvertisingID != null){
                                    // The id became unreadable, so the stored one is dropped and
                                    // consent reset.
                                    mCurrentAdvertisingID = null;
                                    consentNeedsReset = true;
                                }
                            }

                        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                            e.printStackTrace();

                            // Failing to read the id is handled like a limited id: the record is
                            // dropped and consent reset.
                            if(mCurrentAdvertisingID != null){
                                mCurrentAdvertisingID = null;
                                consentNeedsReset = true;
                            }
                        }

                        mGDPRCheckDone = true;

                        if(consentNeedsReset){
                            mGDPRConsentGiven = -1;
                        }

                        // While MAX has not reported the region, consent and id are always
                        // cleared, so MESSAGE_AFTER_GDPR_CHECK takes the no-id path and the
                        // consent dialog is not shown.
                        if(mMAXThinkWereInEEA == -1){
                            mCurrentAdvertisingID = null;
                            mGDPRConsentGiven = -1;
                        }

                        // Written with commit under the same keys loadSettings_Base reads, so the
                        // result survives even if the activity is finished.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);
                        editor.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
                        editor.commit();

                        if(mActivityHandler != null){
                            // The decision is handed back to the UI thread after 20 ms, since
                            // dialogs must be shown from the main thread, not this executor
                            // thread.
                            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_AFTER_GDPR_CHECK), 20);
                        } else{
                            finish();
                        }
                    }
                });
            } else{
                // No consent is needed outside the EEA, so startup continues directly.
                mGDPRCheckDone = true;

                InitAdAndAnalyticsStuff_AfterPrivacyPopup();
                showFinalStartupPopups();
            }
        }
    }

    /**
     * After one refusal the No button reads Exit and finishes the activity.
     */
    private boolean mPrivacy_WarnedOnce = false;

    /**
     * Core dialogs take precedence; ids the core does not build are made here in two passes, the
     * first inflating layout, style and text, the second wiring buttons by id. Every dialog
     * removes itself on cancel, and most buttons call removeDialog, so the next showDialog
     * rebuilds it with current state such as the long-press links.
     */
    @Override
    protected Dialog onCreateDialog_Base(int id)
    {
        // Final copy for the listener classes below.
        final int dialogID = id;

        Dialog dialog = super.onCreateDialog_Base(id);

        if(dialog != null)
            return dialog;

        switch(id)
        {
            // These ids share one prompt layout with a text and a continue button; the text is
            // filled in the second pass.
            case BASE_DIALOG_PAID_VERSION_INSTALLED:
            case BASE_DIALOG_NON_PERSONALISED_ADS:
            case BASE_DIALOG_CCPA_2:
            case BASE_DIALOG_GDPR_ACCEPTED:
            case BASE_DIALOG_GDPR_DECLINED:
            case BASE_DIALOG_FIREBASE_DELETE_SUCCESS:
            case BASE_DIALOG_FIREBASE_DELETE_FAIL:
            {
                dialog  = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                // Not cancelable, so the dialog can only be left through its button handlers.
                dialog.setCancelable(false);
                LinearLayout rootView = dialog.findViewById(R.id.RootView);
                rootView.setBackgroundResource(GetDialogBackground());
                if(GetFont()!=null)
                {
                    ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
            }
        break;

        case BASE_DIALOG_PRIVACY:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_privacy);
            dialog.setCancelable(false);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
            }
            // Hyperlink.
            TextView tv = dialog.findViewById(R.id.Text_Privacy);
            // LinkMovementMethod makes the links inside the text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        break;

        case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_privacy_prompt);
            dialog.setCancelable(false);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.PaidButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
            }
        }
        break;

        case BASE_DIALOG_PAID_PROMO:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_paid_promo);
            // Cancelable: back dismisses it, and the cancel listener then removes it.
            dialog.setCancelable(true);
            ((TextView)dialog.findViewById(R.id.Text)).setText(getPaidPromoText());
            // Game name taken from the package name, between the common prefix and the "free" suffix.
            String packagePostFix = getApplicationContext().getPackageName();
            // Strips the 15-character "uk.co.zalnovik." prefix and a 4-character suffix, so
            // "uk.co.zalnovik.chessfree" gives "chess". The package name must be at least 19
            // characters or substring throws.
            packagePostFix = packagePostFix.substring(15, packagePostFix.length()-4);
            // The index is looked up because prepareMoreGamesLayout shuffles the arrays; no match
            // leaves the layout's default image.
            for (int i = 0; i < crossProm_Package_Random.length; i++){
                if(packagePostFix.contentEquals(crossProm_Package_Random[i])){
                    ((ImageView)dialog.findViewById(R.id.ImageView01)).setImageResource(crossProm_Images_Random[i]);
                    break;
                }
            }
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.PaidButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
            }
        }
        break;

        case BASE_DIALOG_PRIVACY_BASIC:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_privacy_basic);
            dialog.setCancelable(false);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
            }
            // Hyperlink.
            TextView tv = dialog.findViewById(R.id.Text_Privacy);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        break;

        case BASE_DIALOG_PRIVACY_AND_ADS_LINK:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_privacy_and_ads_link);
            dialog.setCancelable(false);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.GDPRButton)).setTypeface(GetFont(), Typeface.BOLD);
            }
            // Hyperlink.
            TextView tv = dialog.findViewById(R.id.Text_Privacy);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            // Forced non-personalised builds show the non-personalised text and hide the consent
            // button.
            if(Get_ForceNonPersonalisedAds()){
                TextView text2 = dialog.findViewById(R.id.Text2);
                text2.setText("________________\n\n"+getString(R.string.privacy_and_ads_text_3_nonpersonalised));
                text2.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.GDPRButton).setVisibility(View.GONE);
            } else{
                if(mIsEEAUser == 1)
                {
                    // Without an ad ID only non-personalised ads are possible.
                    if(mCurrentAdvertisingID == null){
                        // Prefixed with a line of underscores to separate it from the first text.
                        TextView text2 = dialog.findViewById(R.id.Text2);
                        text2.setText("________________\n\n"+getString(R.string.privacy_and_ads_text_3_nonpersonalised));
                        text2.setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.GDPRButton).setVisibility(View.GONE);
                    }else{
                        // With an id, the extra text is hidden and the consent button offered
                        // instead.
                        TextView text2 = dialog.findViewById(R.id.Text2);
                        text2.setVisibility(View.GONE);
                        dialog.findViewById(R.id.GDPRButton).setVisibility(View.VISIBLE);
                    }
                } else {
                    // Non-EEA users see the layout's own second text and no consent button.
                    TextView text2 = dialog.findViewById(R.id.Text2);
                    text2.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.GDPRButton).setVisibility(View.GONE);
                }
            }

            // The optional links use Text1's size in pixels.
            float textSize = ((TextView)dialog.findViewById(R.id.Text1)).getTextSize();

            addFirebaseDeleteLink(textSize, dialog.findViewById(R.id.RootView));
        }
        break;

        case BASE_DIALOG_CCPA_1:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_ccpa_explain);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            dialog.setCancelable(true);
            // setScrollbarFadingEnabled(false) keeps the scrollbar drawn instead of letting it
            // fade out.
            if(dialog.findViewById(R.id.ScrollView)!=null){
                ScrollView sv = dialog.findViewById(R.id.ScrollView);
                sv.setScrollbarFadingEnabled(false);
            }

            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.TextTitle)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text_CCPA_Opt_Out)).setTypeface(GetFont(), Typeface.BOLD);
            }

            TextView tv = dialog.findViewById(R.id.Text_Privacy);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            // The explanation text depends on whether personalised ads can be used at all.
            if(Get_ForceNonPersonalisedAds()){
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.ccpa_explain_non_personalised);
            } else{
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.ccpa_explain_personalised);
            }
        }
        break;

        case BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_privacy_ads_ccpa_link);
            dialog.setCancelable(false);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.CCPA)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.PersonalisedAds)).setTypeface(GetFont(), Typeface.BOLD);
            }
            // Hyperlink.
            TextView tv = dialog.findViewById(R.id.Text_Privacy);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            // Forced non-personalised builds hide the personalised-ads button, since no such ads
            // are served.
            if(Get_ForceNonPersonalisedAds()){
                dialog.findViewById(R.id.PersonalisedAds).setVisibility(View.GONE);
            }

            float textSize = ((TextView)dialog.findViewById(R.id.Text1)).getTextSize();

            addFirebaseDeleteLink(textSize, dialog.findViewById(R.id.RootView));
        }
        break;

        // The consent dialog, reached from the privacy link popup.
        case BASE_DIALOG_GDPR:
        {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_gdpr);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            dialog.setCancelable(false);
            if(dialog.findViewById(R.id.ScrollView)!=null){
                ScrollView sv = dialog.findViewById(R.id.ScrollView);
                sv.setScrollbarFadingEnabled(false);
            }

            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Button_Accept)).setTypeface(GetFont(), Typeface.BOLD);
                ((TextView)dialog.findViewById(R.id.Text_Decline)).setTypeface(GetFont(), Typeface.BOLD);
            }

            TextView tv = dialog.findViewById(R.id.Text1);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            // Decline is a clickable text rather than a button; its listener is set in the second
            // pass.
            tv = dialog.findViewById(R.id.Text_Decline);

            tv.setClickable(true);
        }
        break;

        case BASE_DIALOG_FIREBASE_DELETE: {
            dialog  = new Dialog(this, GetDialogStyle());
            dialog.setContentView(R.layout.dialog_base_yesno);
            LinearLayout rootView = dialog.findViewById(R.id.RootView);
            rootView.setBackgroundResource(GetDialogBackground());
            ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.delete_firebase_data_body);
            dialog.setCancelable(true);
            if(GetFont()!=null)
            {
                ((TextView)dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                ((Button)dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
            }
        }
        break;
    }

        // Reached only for dialogs built above, since a dialog from the core returns early.
        if(dialog!=null)
    {
        dialog.setOnCancelListener
        (
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg0)
                {
                    // Removing on cancel drops the cached instance so the next showDialog rebuilds
                    // it.
                    removeDialog(dialogID);
                }
            }
        );

        // Set up button clicks
        switch (dialogID) {
            case BASE_DIALOG_PAID_VERSION_INSTALLED: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.paid_version_installed);

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();
                                removeDialog(dialogID);
                                // Continues with the core's name popup, the same step
                                // showFinalStartupPopups takes when the paid build is absent.
                                showNewNamePopup();
                            }
                        }
                        );
            }
            break;

            case BASE_DIALOG_PRIVACY: {
                dialog.findViewById(R.id.NoButton).setOnClickListener
                (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayButtonSFX();

                            // The first refusal shows the must-accept explanation; any refusal
                            // after that exits.
                            if (mPrivacy_WarnedOnce) {
                                finish();
                            } else {
                                removeDialog(dialogID);
                                showDialog(BASE_DIALOG_PRIVACY_MUST_ACCEPT);
                            }
                        }
                    }
                );

                if (mPrivacy_WarnedOnce)
                    ((Button) dialog.findViewById(R.id.NoButton)).setText(R.string.exit_2);
                else
                    ((Button) dialog.findViewById(R.id.NoButton)).setText(R.string.no_2);

                dialog.findViewById(R.id.YesButton).setOnClickListener
                (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayButtonSFX();
                            removeDialog(dialogID);

                            // Acceptance unlocks the game, persists the choice, enables crash
                            // collection and continues the same way the SDK-init path does.
                            mPrivacyAccepted_ = true;
                            mGameLocked = false;
                            SaveAppSettings();

                            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

                            if (usingNewPermissionSystemForExternalStorage()) {
                                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(802));
                            } else {
                                ShowGDPRorResumeApp();
                            }
                        }
                    }
                );
            }
            break;

            case BASE_DIALOG_PRIVACY_MUST_ACCEPT: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.must_accept_3));

                dialog.findViewById(R.id.PaidButton).setOnClickListener
                        (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();

                                // Opens the paid build's store page and leaves the dialog open.
                                openStoreURLForPaidApp();
                            }
                        }
                        );

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();
                                removeDialog(dialogID);
                                // The flag is set before reopening, so the privacy dialog now
                                // shows Exit.
                                mPrivacy_WarnedOnce = true;
                                showDialog(BASE_DIALOG_PRIVACY);
                            }
                        }
                        );
            }
            break;

            case BASE_DIALOG_PAID_PROMO: {
                dialog.findViewById(R.id.PaidButton).setOnClickListener
                (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayButtonSFX();

                            openStoreURLForPaidApp();
                        }
                    }
                );

                dialog.findViewById(R.id.NoButton).setOnClickListener
                (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayButtonSFX();

                            // Declining the promotion still tries to cache an interstitial for the
                            // next popup.
                            removeDialog(dialogID);

                            attemptCacheInterstitial();
                        }
                    }
                );
            }
            break;

            case BASE_DIALOG_PRIVACY_BASIC: {
                dialog.findViewById(R.id.YesButton).setOnClickListener
                (
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PlayButtonSFX();
                            removeDialog(dialogID);

                            // Marks the basic notice as seen so it is not offered again once
                            // settings are saved.
                            mPrivacyShown_US = true;
                            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

                            if (usingNewPermissionSystemForExternalStorage()) {
                                mActivityHandler.sendMessage(mActivityHandler.obtainMessage(802));
                            } else {
                                ShowGDPRorResumeApp();
                            }
                        }
                    }
                );
            }
            break;

            case BASE_DIALOG_PRIVACY_AND_ADS_LINK: {
                dialog.findViewById(R.id.GDPRButton).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();
                                removeDialog(dialogID);

                                // The consent dialog replaces this one.
                                showDialog(BASE_DIALOG_GDPR);
                            }
                        }
                );

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();
                                removeDialog(dialogID);

                                // Continue only closes the dialog and saves settings.
                                SaveAppSettings();
                            }
                        }
                );
            }
            break;

            case BASE_DIALOG_NON_PERSONALISED_ADS: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.privacy_and_ads_text_3_usa);

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();
                                        removeDialog(dialogID);
                                    }
                                }
                        );
            }
            break;

            case BASE_DIALOG_CCPA_1: {
                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();
                                removeDialog(dialogID);
                            }
                        }
                );

                dialog.findViewById(R.id.Text_CCPA_Opt_Out).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();

                                // Opting out here is one way: the flag is set, saved, pushed to
                                // the ad SDKs, and a confirmation dialog is opened on top.
                                mUserHasOptedOut_CCPA = true;

                                SaveAppSettings();
                                setCCPAFlags();

                                showDialog(BASE_DIALOG_CCPA_2);
                            }
                        }
                );
            }
            break;

            case BASE_DIALOG_CCPA_2: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(getString(R.string.ccpa_explain_2)+getString(R.string.ccpa_explain_3));

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();
                                removeDialog(dialogID);
                            }
                        }
                );
            }
            break;

            case BASE_DIALOG_PRIVACY_AND_ADS_LINK_CCPA: {
                dialog.findViewById(R.id.CCPA).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();

                                        // The explanation opens on top of this dialog, which stays
                                        // underneath.
                                        showDialog(BASE_DIALOG_CCPA_1);
                                    }
                                }
                        );

                dialog.findViewById(R.id.PersonalisedAds).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {

                                        PlayButtonSFX();

                                        showDialog(BASE_DIALOG_NON_PERSONALISED_ADS);
                                    }
                                }
                        );

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();
                                        removeDialog(dialogID);
                                    }
                                }
                        );
            }
            break;

            case BASE_DIALOG_GDPR: {
                dialog.findViewById(R.id.Button_Accept).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();
                                        removeDialog(dialogID);

                                        // Consent is stored together with the id it was given for,
                                        // so a later id change resets it in
                                        // checkIfWeNeedGDPRConsent.
                                        mGDPRConsentGiven = 1;

                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);
                                        editor.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
                                        editor.commit();

                                        // MAX is told the user consented, replacing the earlier
                                        // "no consent" call.
                                        AppLovinPrivacySettings.setHasUserConsent( true, mActivityContext );

                                        showDialog(BASE_DIALOG_GDPR_ACCEPTED);
                                    }
                                }
                        );

                dialog.findViewById(R.id.Text_Decline).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();
                                removeDialog(dialogID);

                                // A refusal is stored as 0, so the dialog is not shown again until
                                // the id changes; MAX is told there is no consent.
                                mGDPRConsentGiven = 0;

                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);
                                editor.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
                                editor.commit();

                                AppLovinPrivacySettings.setHasUserConsent( false, mActivityContext );

                                showDialog(BASE_DIALOG_GDPR_DECLINED);
                            }
                        }
                );
            }
            break;

            case BASE_DIALOG_GDPR_ACCEPTED: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.gdpr_accepted);

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();
                                        removeDialog(dialogID);

                                        // Startup continues to ads and the final popups only after
                                        // this result dialog is closed.
                                        InitAdAndAnalyticsStuff_AfterPrivacyPopup();
                                        showFinalStartupPopups();
                                    }
                                }
                        );
            }
            break;

            case BASE_DIALOG_GDPR_DECLINED: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.gdpr_refused);

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();
                                        removeDialog(dialogID);

                                        // A refusal continues startup exactly like acceptance;
                                        // only the stored answer and the MAX consent differ.
                                        InitAdAndAnalyticsStuff_AfterPrivacyPopup();
                                        showFinalStartupPopups();
                                    }
                                }
                        );
            }
            break;

            case BASE_DIALOG_FIREBASE_DELETE: {
                dialog.findViewById(R.id.YesButton).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();

                                // Crash collection is switched off before the Firebase
                                // installation is deleted; the result dialog follows the task's
                                // success.
                                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

                                removeDialog(dialogID);

                                FirebaseInstallations.getInstance().delete().addOnCompleteListener(new OnCompleteListener<Void>(){
                                    @Override
                                    public void onComplete (@NonNull Task<Void> task){
                                     if (task.isSuccessful()) {
                                         showDialog(BASE_DIALOG_FIREBASE_DELETE_SUCCESS);
                                     }else {
                                         showDialog(BASE_DIALOG_FIREBASE_DELETE_FAIL);
                                     }
                                    }
                                });
                            }
                        }
                );

                dialog.findViewById(R.id.NoButton).setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                PlayButtonSFX();

                                removeDialog(dialogID);
                            }
                        }
                );
            }
            break;

            case BASE_DIALOG_FIREBASE_DELETE_SUCCESS: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.delete_firebase_data_success);

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();

                                        removeDialog(dialogID);
                                    }
                                }
                        );
            }
            break;

            case BASE_DIALOG_FIREBASE_DELETE_FAIL: {
                ((TextView)dialog.findViewById(R.id.Text)).setText(R.string.delete_firebase_data_fail);

                dialog.findViewById(R.id.ContinueButton).setOnClickListener
                        (
                                new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        PlayButtonSFX();

                                        removeDialog(dialogID);
                                    }
                                }
                        );
            }
            break;
        }
    }

    return dialog;
    }

    protected boolean mPauseInterstitials = false;

    protected int mAIFNETGameStage = 0; // 0 is the start of the app

    ////////////////////////
    // Promo service
    ////////////////////////

    protected boolean mIsBound = false;
    protected HelperService mBoundService = null;

    /**
     * On connect the service reference is stored, given the activity handler so it can post
     * messages to handleMessage, and the ad network is recomputed.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((HelperService.LocalBinder) service).getService();
            mBoundService.setActivityHandler(mActivityHandler);
            GetAdNetwork();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every service wrapper fall back to its default.
            mBoundService = null;
        }
    };

    /**
     * mIsBound is set as soon as binding is requested, not when the service connects.
     */
    protected void doBindService() {
        bindService(new Intent(this, HelperService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    protected void doUnbindService() {
        if (mIsBound) {
            // Unbinding also clears the reference, because onServiceDisconnected is not called for
            // an explicit unbind.
            unbindService(mConnection);
            mIsBound = false;
            mBoundService = null;
        }
    }

    /**
     * Starts the promo service with this game's package name, config address, tracker id and
     * sample rate, then binds to it. Skipped for paid builds, in the background, or when already
     * bound.
     */
    protected void initAIFNET(){
        if(IsVersionPaid()) // Paid versions don't show ads
            return;

        if(!mRunningForeground)
            return;

        if(mBoundService != null)
            return;

        Intent startService = new Intent(getApplicationContext(), HelperService.class);
        startService.putExtra("uk.co.zalnovik.onlinepromo.PackageName", getPackageName());
        startService.putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6);

        startService.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", CONFIG_URL);

        startService.putExtra("uk.co.zalnovik.onlinepromo.TrackerID", Get_Analytics_TrackingID());
        // Double.parseDouble throws NumberFormatException if the subclass's sample rate is not a
        // number.
        startService.putExtra("uk.co.zalnovik.onlinepromo.SampleRate", Double.parseDouble(Get_Analytics_SampleRate()));

        startService(startService);
        doBindService();
    }

    /**
     * Set from AfterOnCreate; true only on the very first run.
     */
    protected boolean mFirstStartup = false;

    /**
     * Unlocks the game early when no privacy gate can apply (paid build, stored MAX region outside
     * the EEA, or privacy already accepted), then starts ad SDK initialisation for free builds.
     */
    @Override
    protected void AfterOnCreate(boolean firstStartup, boolean needToChangeRes) {
        super.AfterOnCreate(firstStartup, needToChangeRes);

        mFirstStartup = firstStartup;

        if(IsVersionPaid() || mMAXThinkWereInEEA == 0 || mPrivacyAccepted_)
            mGameLocked = false;

        //////////////////////////
        // AD SDK INITIALISATION
        //////////////////////////

        if(!IsVersionPaid()){
            InitAdSDKs();
        }
    }

    @Override
    protected void createPrivacyLink(ViewGroup root, TextView text, boolean expandUp) {
        // The link row uses 1.2 times the given text's size, and the given text is enlarged to
        // match.
        float textSize = text.getTextSize() * 1.2f;
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int textColor = text.getCurrentTextColor();
        // 5 dp in pixels, rounded: a density of 2.0 gives 10 px.
        int padding = (int) (getResources().getDisplayMetrics().density * 5.0f + 0.5f);

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutLP.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layout.setLayoutParams(layoutLP);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

        // Version number.
        TextView versionTV = new TextView(this);
        LinearLayout.LayoutParams versionLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        versionLP.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        versionTV.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        versionTV.setClickable(true);
        versionTV.setLongClickable(true);
        if(!IsVersionPaid()){
            versionTV.setOnClickListener(mClickListenerPrivacy);
            versionTV.setOnLongClickListener(mLongClickListenerPrivacy);
        }
        versionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        versionTV.setTextColor(textColor);
        versionTV.setLayoutParams(versionLP);
        // With a 10 px base, expandUp gives 20 px right and bottom padding; otherwise 20 px right
        // and 10 / 3 = 3 px bottom.
        if(expandUp){
            versionTV.setPadding(0, 0, padding * 2, padding * 2);
        }else{
            versionTV.setPadding(0, 0, padding * 2, padding / 3);
        }
        versionTV.setText("v " + mVersionName);
        layout.addView(versionTV);

        // Privacy link.
        if(!IsVersionPaid()){
            // Shares the version text's listeners, so both open the privacy popup with the same
            // short and long press behaviour.
            TextView privacyTV = new TextView(this);
            LinearLayout.LayoutParams privacyLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            privacyLP.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            privacyTV.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            privacyTV.setClickable(true);
            privacyTV.setLongClickable(true);
            if(!IsVersionPaid()){
                privacyTV.setOnClickListener(mClickListenerPrivacy);
                privacyTV.setOnLongClickListener(mLongClickListenerPrivacy);
            }
            privacyTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            privacyTV.setTextColor(textColor);
            privacyTV.setLayoutParams(privacyLP);
            if(expandUp){
                privacyTV.setPadding(0, 0, padding, padding * 2);
            }else{
                privacyTV.setPadding(0, 0, padding, padding / 3);
            }
            privacyTV.setText(R.string.privacy_policy_and_ads);
            layout.addView(privacyTV);
        }

        root.addView(layout);
    }

    public void createNotificationChannel() {
        // NotificationChannel only exists on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only from API 26, which the enclosing check guards;
            // creating the same channel id again updates the existing one.
            String name = getString(R.string.reminders);
            String description = getString(R.string.reminders_desc);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_REMINDER, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Clears the ad container and destroys both banner types; with deleteInterstitials true it
     * also drops both interstitials, leaving isInterstitialNull true for MAX until
     * initInterstitials runs again.
     */
    protected void killAdViews(boolean deleteInterstitials){
        Log.i("AIFACTORYLOG", "Kill Ad Views");

        if(findViewById(Get_AdContainerID()) != null)
            ((ViewGroup)findViewById(Get_AdContainerID())).removeAllViews();

        if(mBannerAdView != null){
            mBannerAdView.destroy();
            mBannerAdView = null;
        }

        if(mBannerAdView_Admob != null){
            mBannerAdView_Admob.destroy();
            mBannerAdView_Admob = null;
        }

        if(deleteInterstitials){
            if (mInterstitial_Admob != null) {
                mInterstitial_Admob = null;
            }

            if (mInterstitial != null) {
                mInterstitial.destroy();
                mInterstitial = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Before the core's resume: the last sample slot gets the foreground flag, the advertising
        // id is checked, and a banner destroyed by the data monitor is rebuilt.
        Log.i("AIFACTORYLOG", "ON RESUME");

        // Updates the slot written last; for example index 0 updates slot 95.
        int previousIndex = mDataUsageIndex - 1;
        if(previousIndex < 0)
            previousIndex = DATA_PERIODS_LOGGED - 1;
        mRunningLog[previousIndex] = mRunningForeground;

        checkIfAdvertisingIDBlockedMidGame(this);

        if(mAdNetwork_ == 2){
            // A banner is rebuilt only when none exists; SetupBannerAd still returns early until
            // mReadyToGetAds is set.
            if(mBannerAdView_Admob == null && !IsVersionPaid()
                    && findViewById(Get_AdContainerID()) != null){
                Log.i("AIFACTORYLOG", "SetupBannerAd on restore");

                SetupBannerAd(findViewById(Get_AdContainerID()));
            }
        } else{
            if(mBannerAdView == null && !IsVersionPaid()
                    && findViewById(Get_AdContainerID()) != null){
                Log.i("AIFACTORYLOG", "SetupBannerAd on restore");

                SetupBannerAd(findViewById(Get_AdContainerID()));
            }
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.i("AIFACTORYLOG", "ON STOP");

        // Queued popup messages are dropped so they cannot appear once the activity has stopped.
        mActivityHandler.removeMessages(MESSAGE_SHOW_AIFNET_POPUP);
        mActivityHandler.removeMessages(MESSAGE_SHOW_INTERSTITIAL);

        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.i("AIFACTORYLOG", "ON PAUSE");

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        GetOkToUseData();
    }

    /**
     * Stops the data monitor, destroys all ads, may delete the webview seed files, and stops the
     * promo service.
     */
    @Override
    protected void onDestroy() {
        Log.i("AIFACTORYLOG", "ON DESTROY");
        super.onDestroy();

        if(mDataMonitorHandler != null && mDataMonitorRunnable != null)
            mDataMonitorHandler.removeCallbacks(mDataMonitorRunnable);

        // After the handler is nulled, a monitor run cannot repost itself, because the repost
        // checks the handler first.
        mDataMonitorHandler = null;

        killAdViews(true);

        ////////////////////////////////////////
        // Remove the webview variations seed files on Android 9 when the server asks for it.
        ////////////////////////////////////////
        if(HelperAPIs.getAndroidVersion() == Build.VERSION_CODES.P && GetAIFNETParameter(33) > 0) {
            // getDir creates the folder if needed; each of the two files is deleted only if
            // present.
            File deleteFolder = getDir("webview", Context.MODE_PRIVATE);

            if (deleteFolder != null) {
                String variationsPath = deleteFolder.getPath() + "/variations_seed";

                File file = new File(variationsPath);
                if (file.exists()) {
                    file.delete();
                }

                String variationsNewPath = deleteFolder.getPath() + "/variations_seed_new";

                file = new File(variationsNewPath);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        // Unbinding and stopping happen only when HelperAPIs.getAndroidVersion() is 8 or higher.
        if(!IsVersionPaid() && HelperAPIs.getAndroidVersion() >= 8) {
            doUnbindService();

            Intent startService = new Intent(getApplicationContext(), HelperService.class);
            stopService(startService);
        }
    }

    /**
     * Builds the more-games grid: marks installed games, assigns special values, shuffles, moves
     * special games into the visible slots, moves some games last on Amazon, then fills the first
     * mTotalCrossPromAds buttons.
     */
    @Override
    protected void prepareMoreGamesLayout(){
        /////////////////
        // CROSS PROMOTION
        /////////////////
        mStartInterstitialAttempted = true; // Disable interstitials when they hit more games.

        // Determine which ones they have already!
        for(int i=0; i<crossProm_Images_Random.length; i++) {
            // Full package name of the paid build; "free" or "ultimata" is added for the other
            // builds.
            String gameID = "uk.co.zalnovik."+crossProm_Package_Random[i];

            crossProm_Installed_Random[i] = false;

            // Underground builds look only for the ultimata package; others accept the paid or the
            // free package. Only games not found get a special value, from the hardcoded list or
            // the service, the service winning when positive.
            if(IsAmazonUnderground()){
                if(packageIsInstalled(gameID+"ultimata", this)) {
                    crossProm_Installed_Random[i] = true;
                }
            }else{
                if(packageIsInstalled(gameID, this)){
                    crossProm_Installed_Random[i] = true;
                } else if(packageIsInstalled(gameID+"free", this)){
                    crossProm_Installed_Random[i] = true;
                }else {
                    crossProm_Special_Random[i] = getGameSpecificHardcodedPushes(gameID);

                    int treatment = GetSpecialMoreGamesTreatment(gameID + "free");

                    if (treatment > 0) {
                        crossProm_Special_Random[i] = treatment;
                    }
                }
            }

            // This game itself gets 3, so it is moved into view and shown without an overlay.
            if(getPackageName().contentEquals(gameID)){
                crossProm_Special_Random[i] = 3;
            }else if(getPackageName().contentEquals(gameID+"free")){
                crossProm_Special_Random[i] = 3;
            }
        }

        // Jumble the icons
        Random rand = new Random();

        // 2n random swaps, for example 32 for the 16 games; swapIcon keeps all five arrays
        // aligned.
        for(int i = 0; i<crossProm_Images_Random.length*2; i++) {
            int randNum = rand.nextInt(crossProm_Images_Random.length);
            int randNum2 = rand.nextInt(crossProm_Images_Random.length);

            swapIcon(randNum, randNum2);
        }

        // Move special games from the hidden slots into visible slots holding ordinary games.
        for(int i = mTotalCrossPromAds; i<crossProm_Images_Random.length; i++) {
            // Each hidden slot with a special value is swapped with the first visible slot whose
            // value is 0; if no such slot is left, it stays hidden.
            if (crossProm_Special_Random[i] > 0) {
                for (int j = 0; j < mTotalCrossPromAds; j++) {
                    if (crossProm_Special_Random[j] == 0) {
                        swapIcon(i, j);
                        break;
                    }
                }
            }
        }

        // On Amazon, move these games to the last slot.
        if(IsAmazonVersion()){
            // Each match is swapped into the final slot in turn, so with all three present gomoku
            // ends last and the others move to where the later ones were.
            for (int j = 0; j < crossProm_Images_Random.length - 1; j++) {
                if(crossProm_Package_Random[j].contentEquals("stickyblocks")) {
                    swapIcon(j, crossProm_Images_Random.length - 1);
                    break;
                }
            }

            for (int j = 0; j < crossProm_Images_Random.length - 1; j++) {
                if(crossProm_Package_Random[j].contentEquals("tictactoe")) {
                    swapIcon(j, crossProm_Images_Random.length - 1);
                    break;
                }
            }

            for (int j = 0; j < crossProm_Images_Random.length - 1; j++) {
                if(crossProm_Package_Random[j].contentEquals("gomoku")) {
                    swapIcon(j, crossProm_Images_Random.length - 1);
                    break;
                }
            }
        }

        // Set them all up
        for(int i=0; i<mTotalCrossPromAds; i++){
            // crossPromButtons, crossPromText and crossPromTick must each have at least
            // mTotalCrossPromAds entries.
            ImageButton iconButton = findViewById(crossPromButtons[i]);
            iconButton.setImageResource(crossProm_Images_Random[i]);
            iconButton.setOnClickListener(getOnClickListener());

            ((TextView)findViewById(crossPromText[i])).setText(crossProm_Name_Random[i]);
            if(GetFont()!=null)
            {
                ((TextView)findViewById(crossPromText[i])).setTypeface(GetFont(), Typeface.BOLD);
            }

            boolean animTick = false;

            // Installed games get a tick and reduced alpha; special values 1 and 2 get pulsing
            // overlays; everything else hides the overlay.
            if(crossProm_Installed_Random[i]){
                findViewById(crossPromTick[i]).setVisibility(View.VISIBLE);
                // ImageView alpha on a 0 to 255 scale, so 70 is a little over a quarter opacity.
                iconButton.setAlpha(70);
            }
            else if(crossProm_Special_Random[i] == 1){
                findViewById(crossPromTick[i]).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(crossPromTick[i])).setImageResource(R.drawable.icon_overlay_new);
                iconButton.setAlpha(255);
                animTick = true;
            } else if(crossProm_Special_Random[i] == 2){
                findViewById(crossPromTick[i]).setVisibility(View.VISIBLE);
                ((ImageView)findViewById(crossPromTick[i])).setImageResource(R.drawable.icon_overlay_new_version);
                iconButton.setAlpha(255);
                animTick = true;
            } else{
                findViewById(crossPromTick[i]).setVisibility(View.INVISIBLE);
                iconButton.setAlpha(255);
            }

            if(animTick){
                // Fade and scale to 90% around the centre, each lasting one second and reversing
                // forever.
                AnimationSet s = new AnimationSet(true);

                //animation for fade out
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(1000);
                fadeOut.setStartTime(0);
                fadeOut.setStartOffset(0);
                fadeOut.setFillBefore(false);
                fadeOut.setFillAfter(false);
                fadeOut.setRepeatCount(Animation.INFINITE);
                fadeOut.setRepeatMode(Animation.REVERSE);

                s.addAnimation(fadeOut);

                float scale = 0.9f;

                Animation pulse = new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                pulse.setDuration(1000);
                pulse.setStartTime(0);
                pulse.setStartOffset(0);
                pulse.setFillBefore(false);
                pulse.setFillAfter(false);
                pulse.setRepeatCount(Animation.INFINITE);
                pulse.setRepeatMode(Animation.REVERSE);

                s.addAnimation(pulse);

                s.setStartTime(0);

                findViewById(crossPromTick[i]).startAnimation(s);
            }
        }

        // Opening the grid can also queue the new-version popup, delayed 800 ms with transitions
        // or 20 ms otherwise, and it restarts the gap clock.
        if(mBoundService != null){
            if(mBoundService.needToShowNewVersionPopup(GetRunCounter(), IsAmazonVersion(), HelperAPIs.getAndroidVersion())){
                // Show new version popup.
                Log.i("AIFACTORYLOG", "SHOW NEW VERSION POPUP");
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_NEW_VERSION_POPUP), Get_ScreenTransitions() ? 800 : 20);
                mTimeOfLastInterstitial = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Five parallel arrays indexed by the same slot; they must keep the same length and order, and
     * swapIcon is the place that reorders them.
     */
    protected int crossProm_Images_Random[] = {
            R.drawable.chess_384,
            R.drawable.checkers_384,
            R.drawable.backgammon_384,
            R.drawable.fourinaline_384,
            R.drawable.reversi_384,
            R.drawable.solitaire_384,
            R.drawable.moveit_384,
            R.drawable.stickyblocks_384,
            R.drawable.sudoku_384,
            R.drawable.spades_384,
            R.drawable.hearts_384,
            R.drawable.ginrummy_384,
            R.drawable.go_384,
            R.drawable.euchre_384,
            R.drawable.xox_384,
            R.drawable.gomoku_384,
    };

    protected String crossProm_Name_Random[] = {
            "Chess",
            "Checkers",
            "Backgammon",
            "Four in a Line",
            "Reversi",
            "Solitaire",
            "Move it!",
            "Sticky Blocks",
            "Sudoku",
            "Spades",
            "Hearts",
            "Gin Rummy",
            "Go",
            "Euchre",
            "Tic Tac Toe",
            "Gomoku",
    };

    /**
     * Suffixes after "uk.co.zalnovik."; "free" or "ultimata" is appended for the other builds.
     */
    protected String crossProm_Package_Random[] = {
            "chess",
            "checkers",
            "backgammon",
            "fial",
            "rr",
            "solitaire",
            "moveit",
            "stickyblocks",
            "sudoku",
            "spades",
            "hearts",
            "ginrummy",
            "go",
            "euchre",
            "tictactoe",
            "gomoku",
    };

    /**
     * 0 none, 1 and 2 overlay types, 3 moved into view without an overlay; filled by
     * prepareMoreGamesLayout.
     */
    protected int crossProm_Special_Random[] = {
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
    };

    /**
     * Filled by prepareMoreGamesLayout from the package checks.
     */
    protected boolean crossProm_Installed_Random[] = {
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
    };

    /**
     * Swaps slot i and slot j in all five arrays at once, so image, name, package, special value
     * and installed flag stay together.
     */
    public void swapIcon(int i, int j){
        int tempResource = crossProm_Images_Random[i];
        crossProm_Images_Random[i] = crossProm_Images_Random[j];
        crossProm_Images_Random[j] = tempResource;

        String tempName = crossProm_Name_Random[i];
        crossProm_Name_Random[i] = crossProm_Name_Random[j];
        crossProm_Name_Random[j] = tempName;

        tempName = crossProm_Package_Random[i];
        crossProm_Package_Random[i] = crossProm_Package_Random[j];
        crossProm_Package_Random[j] = tempName;

        int tempSpecial = crossProm_Special_Random[i];
        crossProm_Special_Random[i] = crossProm_Special_Random[j];
        crossProm_Special_Random[j] = tempSpecial;

        boolean tempInstalled = crossProm_Installed_Random[i];
        crossProm_Installed_Random[i] = crossProm_Installed_Random[j];
        crossProm_Installed_Random[j] = tempInstalled;
    }

    /**
     * Maps the clicked button to its slot; any id not matched, button 0 included, uses slot 0.
     * Builds a store link for the free build, or for the paid package if it is installed, with
     * Amazon and Underground variants plus a referrer; a click on this game itself does nothing.
     */
    @Override
    protected void processMoreGamesIconClick(int viewID){
        int i;

        if(viewID == crossPromButtons[1]) {
            i = 1;
        } else if(viewID == crossPromButtons[2]) {
            i = 2;
        } else if(viewID == crossPromButtons[3]) {
            i = 3;
        } else if(viewID == crossPromButtons[4]) {
            i = 4;
        } else if(viewID == crossPromButtons[5]) {
            i = 5;
        } else if(viewID == crossPromButtons[6]) {
            i = 6;
        } else if(viewID == crossPromButtons[7]) {
            i = 7;
        } else if(viewID == crossPromButtons[8]) {
            i = 8;
        } else if(viewID == crossPromButtons[9]) {
            i = 9;
        } else if(viewID == crossPromButtons[10]) {
            i = 10;
        } else if(viewID == crossPromButtons[11]) {
            i = 11;
        } else{
            i = 0;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String name = "uk.co.zalnovik."+crossProm_Package_Random[i]+"free";
        String name2 = "uk.co.zalnovik."+crossProm_Package_Random[i];
        String target = "market://details?id="+"uk.co.zalnovik."+crossProm_Package_Random[i]+"free";

        if(IsAmazonVersion()){
            target = "amzn://apps/android?p="+"uk.co.zalnovik."+crossProm_Package_Random[i]+"free";
        }

        boolean clickedThisGame = false;

        if(IsAmazonUnderground()){
            name = "uk.co.zalnovik."+crossProm_Package_Random[i]+"ultimata";
            name2 = "uk.co.zalnovik."+crossProm_Package_Random[i]+"ultimata";
        }

        // Clicking this game itself does nothing.
        if (name.contentEquals(mActivityContext.getPackageName()) || name2.contentEquals(mActivityContext.getPackageName()))
            clickedThisGame = true;

        if(packageIsInstalled(name2, mActivityContext)) {
            target = "market://details?id="+"uk.co.zalnovik."+crossProm_Package_Random[i];
            if(IsAmazonVersion()){
                target = "amzn://apps/android?p="+"uk.co.zalnovik."+crossProm_Package_Random[i];
            }
        }

        if(IsAmazonUnderground()){
            target = "amzn://apps/android?p="+"uk.co.zalnovik."+crossProm_Package_Random[i]+"ultimata";
        }

        if (!clickedThisGame)
        {
            // The referrer follows an ampersand after the store id, with '=' and '&' URL-encoded
            // as %3D and %26.
            intent.setData(Uri.parse(target+"&referrer=utm_source%3D" + Get_AppName()+"%26utm_campaign%3Dcrossprom"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Any exception, such as no app to handle the URI, is swallowed.
            try {
                startActivityIfNotNull(this, intent);
            }catch (Exception e){
            }
        }
    }

    @Override
    public void loadSettings_Base(SharedPreferences p){
        // Key names must match saveSettings_Base and the direct preference writes elsewhere;
        // adNetwork defaults to 1, and region and consent to -1.
        mPrivacyAccepted_ = p.getBoolean("mPrivacyAccepted", false);
        mPrivacyShown_US = p.getBoolean("mPrivacyShown_US", false);
        mAdNetwork_ = p.getInt("adNetwork", 1);
        mGamesSinceLastAd = p.getInt("mGamesSinceLastAd", 0);
        mShowPopupAdCount = p.getInt("mShowPopupAdCount", 0);
        mMAXThinkWereInEEA = p.getInt("mMAXThinkWereInEEA", -1);
        mAllowAnalytics = p.getBoolean("mAllowAnalytics", false);

        mUserHasOptedOut_CCPA = p.getBoolean("mUserHasOptedOut_CCPA", false);

        mGDPRConsentGiven = p.getInt("mGDPRConsentGiven", -1);
        mConsentInitDone = p.getBoolean("mConsentInitDone", false);
        mCurrentAdvertisingID = p.getString("mCurrentAdvertisingID", null);

        mLastBannerLoadedID = p.getString("mLastBannerLoadedID", null);
        mLastBannerLoadedID2 = p.getString("mLastBannerLoadedID2", null);
        mLastBannerLoadedNetwork = p.getString("mLastBannerLoadedNetwork", null);
        mLastInterShownID = p.getString("mLastInterShownID", null);
        mLastInterShownID2 = p.getString("mLastInterShownID2", null);
        mLastInterShownNetwork = p.getString("mLastInterShownNetwork", null);

        super.loadSettings_Base(p);
    }

    @Override
    public void saveSettings_Base(SharedPreferences.Editor e){
        // Writes the same keys loadSettings_Base reads, before the core writes its own.
        e.putInt("adNetwork", mAdNetwork_);

        e.putBoolean("mPrivacyAccepted", mPrivacyAccepted_);
        e.putBoolean("mPrivacyShown_US", mPrivacyShown_US);
        e.putInt("mGamesSinceLastAd", mGamesSinceLastAd);
        e.putInt("mShowPopupAdCount", mShowPopupAdCount);
        e.putInt("mMAXThinkWereInEEA", mMAXThinkWereInEEA);

        e.putBoolean("mAllowAnalytics", mAllowAnalytics);

        e.putBoolean("mUserHasOptedOut_CCPA", mUserHasOptedOut_CCPA);

        e.putInt("mGDPRConsentGiven", mGDPRConsentGiven);
        e.putBoolean("mConsentInitDone", mConsentInitDone);

        e.putString("mCurrentAdvertisingID", mCurrentAdvertisingID);

        e.putString("mLastBannerLoadedID", mLastBannerLoadedID);
        e.putString("mLastBannerLoadedID2", mLastBannerLoadedID2);
        e.putString("mLastBannerLoadedNetwork", mLastBannerLoadedNetwork);
        e.putString("mLastInterShownID", mLastInterShownID);
        e.putString("mLastInterShownID2", mLastInterShownID2);
        e.putString("mLastInterShownNetwork", mLastInterShownNetwork);

        super.saveSettings_Base(e);
    }

    /**
     * If the paid build is also installed, the user is told first, and that dialog's Continue
     * leads to the name popup; otherwise the name popup comes directly.
     */
    private void showFinalStartupPopups(){
        if(checkIfUserNotRunningPaidVersion()){
            showDialog(BASE_DIALOG_PAID_VERSION_INSTALLED);
        }
        else
        {
            showNewNamePopup();
        }
    }

    // True when this is the free version and the paid version is also installed.
    protected boolean checkIfUserNotRunningPaidVersion() {
        // Every "free" in the name is removed, so a package that contains "free" anywhere else
        // would check a different name.
        String packageName = getPackageName();

        // Every "free" in the name is removed, so "uk.co.zalnovik.chessfree" checks for
        // "uk.co.zalnovik.chess".
        if(packageName.contains("free")){
            String paidPackageName = packageName.replace("free", "");
            if(packageIsInstalled(paidPackageName, this)){
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case MESSAGE_SHOW_INTERSTITIAL:
            {
                // Shows only when a cached ad is ready and the app is in the foreground, and only
                // then sets the gap clock; otherwise it starts caching for the next popup.
                if(isInterstitialReadyToShow() && mRunningForeground) {
                    Log.i("AIFACTORYLOG", "INTERSTITIAL CACHED, SO SHOW");

                    showInterstitial();
                    mTimeOfLastInterstitial = SystemClock.uptimeMillis();
                }
                else
                {
                    Log.i("AIFACTORYLOG", "INTERSTITIAL NOT CACHED YET, SO NOT SHOWING");

                    attemptCacheInterstitial();
                }
            }
            break;

            case MESSAGE_SHOW_AIFNET_POPUP:
            {
                if(mBoundService != null && mRunningForeground){
                    if(mAIFNETGameStage == 0){
                        // Same banner request as in attemptShowInterstitial, with false as the
                        // last argument; caching is tried afterwards in case the next popup is an
                        // interstitial.
                        mBoundService.GetBanner(IsAmazonVersion() ? 2 : 1, 1, false);
                    }else if(mAIFNETGameStage == 1 || mAIFNETGameStage == 2){
                        mBoundService.GetBanner(IsAmazonVersion() ? 2 : 1, 2, false);
                    }
                }
                attemptCacheInterstitial();
            }
            break;

            case MESSAGE_SHOW_NEW_VERSION_POPUP:
            {
                if(mBoundService != null && mRunningForeground){
                    mBoundService.showNewVersionPopup(GetRunCounter(), IsAmazonVersion(), HelperAPIs.getAndroidVersion());
                }
                attemptCacheInterstitial();
            }
            break;

            case MESSAGE_SHOW_PAID_PROMO_POPUP:
            {
                showDialog(BASE_DIALOG_PAID_PROMO);
            }
            break;

            case MESSAGE_AFTER_GDPR_CHECK:
            {
                // No usable id: MAX is refused consent and startup continues. With an id and no
                // recorded answer the consent dialog is shown; with an answer already recorded
                // startup continues.
                if(mCurrentAdvertisingID == null){
                    AppLovinPrivacySettings.setHasUserConsent(false, this);
                    InitAdAndAnalyticsStuff_AfterPrivacyPopup();
                    showFinalStartupPopups();
                }else{
                    if(mGDPRConsentGiven == -1){
                        showDialog(BASE_DIALOG_GDPR);
                    }else{
                        InitAdAndAnalyticsStuff_AfterPrivacyPopup();
                        showFinalStartupPopups();
                    }
                }
            }
            break;

            case MESSAGE_SHOW_PRIVACY:
            {
                showDialog(BASE_DIALOG_PRIVACY);
            }
            break;

            case 777:
            {
                Log.i("AIFACTORYLOG", "AIFNET READY");

                // Special modes are fetched here because the service has just signalled readiness;
                // GetAds and attemptCacheInterstitial read them.
                mBannerSpecialTreatment = GetSpecialAdMode(true);
                mInterSpecialTreatment = GetSpecialAdMode(false);

                // On Android 9, block banners if the webview variations seed files exist and the server asks for it.
                if(HelperAPIs.getAndroidVersion() == Build.VERSION_CODES.P && GetAIFNETParameter(33) > 0) {
                    File deleteFolder = getDir("webview", Context.MODE_PRIVATE);

                    if (deleteFolder != null) {
                        String variationsPath = deleteFolder.getPath() + "/variations_seed";

                        File file = new File(variationsPath);
                        if (file.exists()) {
                            // Either file existing blocks banners in GetAds for the rest of this
                            // activity; onDestroy may delete the files under the same condition.
                            mBlockBannersDueToWebViewBug = true;
                        }

                        String variationsNewPath = deleteFolder.getPath() + "/variations_seed_new";

                        file = new File(variationsNewPath);
                        if (file.exists()) {
                            mBlockBannersDueToWebViewBug = true;
                        }
                    }
                }

                attemptCacheInterstitial();
            }
            break;
        }

        return false;
    }

    public boolean mBlockBannersDueToWebViewBug = false;

    /**
     * MAX banner callbacks only log, except a successful load, which resets mGamesSinceLastAd and
     * stores the creative ids for the email link.
     */
    private MaxAdViewAdListener mBannerListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(final MaxAd ad) {
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            Log.i("AIFACTORYLOG", "Banner loaded");
            // Loaded banners reset the games-since-ad counter, whatever screen they load on.
            mGamesSinceLastAd = 0;

            if(ad != null){
                mLastBannerLoadedID = ad.getAdReviewCreativeId();
                mLastBannerLoadedID2 = ad.getCreativeId();
                mLastBannerLoadedNetwork = ad.getNetworkName();

                if(mActivityContext != null){
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("mLastBannerLoadedID", mLastBannerLoadedID);
                    editor.putString("mLastBannerLoadedID2", mLastBannerLoadedID2);
                    editor.putString("mLastBannerLoadedNetwork", mLastBannerLoadedNetwork);
                    editor.commit();
                }
            }
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Log.i("AIFACTORYLOG", "Banner load failed:"+error.getMessage());
            Log.i("AIFACTORYLOG", "Banner load failed waterfall:"+error.getWaterfall().toString());
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            Log.i("AIFACTORYLOG", "Banner display failed:"+error.getMessage());
        }
    };

    /**
     * Drives the MAX interstitial life cycle: a load resets the backoff, a display records ids and
     * hides the action bar, a hide or display failure starts the next load, and a load failure
     * retries later.
     */
    private MaxAdListener mInterstitialListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(final MaxAd ad) {
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            Log.i("AIFACTORYLOG", "DID CACHE INTERSTITIAL");

            // Recorded for reference; readiness itself comes from the SDK's isReady.
            mTimeInterstitialCached = SystemClock.uptimeMillis();

            retryAttempt = 0;
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            Log.i("AIFACTORYLOG", "DID DISMISS INTERSTITIAL");

            mFullScreenAdShowing = false;

            ShowActionBar(true);

            // Let's cache the next interstitial.
            attemptCacheInterstitial();
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            Log.i("AIFACTORYLOG", "DID DISPLAY INTERSTITIAL");

            if(ad != null){
                mLastInterShownID = ad.getAdReviewCreativeId();
                mLastInterShownID2 = ad.getCreativeId();
                mLastInterShownNetwork = ad.getNetworkName();

                if(mActivityContext != null){
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("mLastInterShownID", mLastInterShownID);
                    editor.putString("mLastInterShownID2", mLastInterShownID2);
                    editor.putString("mLastInterShownNetwork", mLastInterShownNetwork);
                    editor.commit();
                }
            }

            // Set after the ids are stored, so the flag and hidden action bar cover the whole time
            // the ad is on screen.
            mFullScreenAdShowing = true;

            HideActionBar();
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            Log.i("AIFACTORYLOG", "DID FAIL TO LOAD INTERSTITIAL: "+error.toString());

            // Retry with exponentially higher delays, up to 64 seconds.
            retryAttempt++;
            // Delay is 2^min(6, attempts) seconds: 2 s after the first failure, 4 s after the
            // second, and 64 s from the sixth on.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

            // Each failure schedules its own retry; attemptCacheInterstitial returns early if an
            // ad is already waiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    attemptCacheInterstitial();
                }
            }, delayMillis);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            // Let's cache the next interstitial.
            attemptCacheInterstitial();
        }
    };

    /**
     * Only a null intent is skipped; startActivity can still throw when no activity handles the
     * intent.
     */
    public static void startActivityIfNotNull(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
