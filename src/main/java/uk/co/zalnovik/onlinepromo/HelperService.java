/*
 * The promo service's config: plain text, one key=value a line, fetched from the DefaultURL extra.
 * Lines without '=' are skipped. A missing or non-numeric value counts as unset.
 *
 *   network=<n>                   GetAdNetwork(): 0 no ads, 2 Admob, other values MAX
 *   param.<n>=<int>               GetAIFNETParameter(n), e.g. 7 and 24 this game's end-of-game and
 *                                 start popup percentages (over 100: no ads), 15 more-games
 *                                 frequency, 19 stop ad blocking (>0), 30 show paid link (>0),
 *                                 31 foreground data limit in MB/hour, 32 data monitor on (>0),
 *                                 33 webview seed fix on Android 9 (>0)
 *   string.<n>=<text>             GetAIFNETStringParameter(n)
 *   moregames.<package>=<n>       getMoreGamesSpecialTreatment(package): 1 new, 2 new version
 *   admode.banner=<n>             getSpecialAdMode(true, v): 1 no banners
 *   admode.interstitial=<n>       getSpecialAdMode(false, v): 1 no interstitial caching
 *   admode.<kind>.<v>=<n>         the same for Android API level v only; it wins over the above
 *   banner=<store>,<stage>,<package>,<image URL>   one promo banner (repeatable); store 1 Google
 *                                 Play, 2 Amazon; stage 1 start of app, 2 end of game
 *   newversion.<store>.<package>=<versionCode>,<min API level>,<min run counter>
 *                                 a newer version of that game in that store
 *
 * The last config downloaded is kept, and answers until this session's has arrived. With none,
 * integers read -1 (1 for the network, 0 for the more-games treatment and the ad modes), strings
 * null, and there are no banners and no new version.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelperService extends Service {

    public class LocalBinder extends Binder {
        public HelperService getService() {
            return HelperService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mPackageName;
    private String mDefaultURL;
    // Kept as given; no analytics are sent from here.
    private int mAdSupport;
    private String mTrackerID;
    private double mSampleRate;

    private Map<String, String> mConfig = new HashMap<>();
    private List<String[]> mBanners = new ArrayList<>();
    private boolean mDownloaded = false;
    private boolean mDownloading = false;
    private volatile boolean mFetchingBanner = false;
    private boolean mNewVersionShown = false;
    private Handler mActivityHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Read(mConfig, mBanners);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !mDownloaded && !mDownloading) {
            mPackageName = intent.getStringExtra("uk.co.zalnovik.onlinepromo.PackageName");
            mAdSupport = intent.getIntExtra("uk.co.zalnovik.onlinepromo.AdSupport", 0);
            mDefaultURL = intent.getStringExtra("uk.co.zalnovik.onlinepromo.DefaultURL");
            mTrackerID = intent.getStringExtra("uk.co.zalnovik.onlinepromo.TrackerID");
            mSampleRate = intent.getDoubleExtra("uk.co.zalnovik.onlinepromo.SampleRate", 0);
            mDownloading = true;
            new Thread(this::DownloadConfig).start();
        }
        return START_NOT_STICKY;
    }

    private void DownloadConfig() {
        Map<String, String> config = new HashMap<>();
        List<String[]> banners = new ArrayList<>();
        if (!Fetch(mDefaultURL, ConfigFile()) || !Read(config, banners)) {
            mMainHandler.post(() -> mDownloading = false);
            return;
        }
        mMainHandler.post(() -> {
            mConfig = config;
            mBanners = banners;
            mDownloaded = true;
            mDownloading = false;
            SendReady();
        });
    }

    private File ConfigFile() {
        return new File(getFilesDir(), "aifnet_config.txt");
    }

    // Reads the config kept from the last download; false when there is none.
    private boolean Read(Map<String, String> config, List<String[]> banners) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(ConfigFile()), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq < 0)
                    continue;
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                String[] banner = value.split("\\s*,\\s*", 4);
                if (key.equals("banner") && banner.length == 4)
                    banners.add(banner);
                else
                    config.put(key, value);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpURLConnection Open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + conn.getResponseCode());
        return conn;
    }

    private void SendReady() {
        if (mDownloaded && mActivityHandler != null)
            mActivityHandler.sendEmptyMessage(777);
    }

    public void setActivityHandler(Handler handler) {
        mActivityHandler = handler;
        SendReady();
    }

    private int GetInt(String key, int unset) {
        try {
            return Integer.parseInt(mConfig.get(key));
        } catch (NumberFormatException e) {
            return unset;
        }
    }

    public int GetAdNetwork() {
        return GetInt("network", 1);
    }

    public int GetAIFNETParameter(int which) {
        return GetInt("param." + which, -1);
    }

    public String GetAIFNETStringParameter(int which) {
        return mConfig.get("string." + which);
    }

    public boolean GetAIFNETDownloadedThisSession() {
        return mDownloaded;
    }

    public int getMoreGamesSpecialTreatment(String packageName) {
        return GetInt("moregames." + packageName, 0);
    }

    public int getSpecialAdMode(boolean isBanner, int androidVersion) {
        String key = isBanner ? "admode.banner" : "admode.interstitial";
        return GetInt(key + "." + androidVersion, GetInt(key, 0));
    }

    ////////////////////////
    // Promo banners
    ////////////////////////

    private File CacheFile(String[] banner) {
        return new File(getCacheDir(), "promo_" + Integer.toHexString(banner[3].hashCode()));
    }

    // The banners listed for that store and stage whose image is, or is not, in the cache.
    private List<String[]> Banners(int store, int stage, boolean cached) {
        List<String[]> found = new ArrayList<>();
        for (String[] banner : mBanners) {
            if (banner[0].equals("" + store) && banner[1].equals("" + stage)
                    && CacheFile(banner).exists() == cached)
                found.add(banner);
        }
        return found;
    }

    public int TestGetBanner(int store, int stage) {
        return Banners(store, stage, true).size();
    }

    public void GetBanner(int store, int stage, boolean cacheOnly) {
        if (cacheOnly) {
            List<String[]> missing = Banners(store, stage, false);
            if (missing.isEmpty() || mFetchingBanner)
                return;
            mFetchingBanner = true;
            String[] banner = missing.get(0);
            new Thread(() -> {
                Fetch(banner[3], CacheFile(banner));
                mFetchingBanner = false;
            }).start();
        } else {
            List<String[]> ready = Banners(store, stage, true);
            if (!ready.isEmpty()) {
                String[] banner = ready.get(0);
                ShowPopup(CacheFile(banner).getPath(), banner[2], store == 2);
            }
        }
    }

    private static boolean Fetch(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try {
            InputStream in = Open(url).getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            out.close();
            in.close();
            return part.renameTo(file);
        } catch (IOException e) {
            Log.i("AIFACTORYLOG", "AIFNET NOT DOWNLOADED: " + url + ": " + e);
            part.delete();
            return false;
        }
    }

    private void ShowPopup(String imagePath, String packageName, boolean amazon) {
        Intent intent = new Intent(this, PromoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PromoActivity.EXTRA_IMAGE, imagePath);
        intent.putExtra(PromoActivity.EXTRA_TARGET, amazon
                ? "amzn://apps/android?p=" + packageName : "market://details?id=" + packageName);
        startActivity(intent);
    }

    ////////////////////////
    // New version
    ////////////////////////

    public boolean needToShowNewVersionPopup(int runCounter, boolean amazon, int androidVersion) {
        String listing = mConfig.get("newversion." + (amazon ? 2 : 1) + "." + mPackageName);
        if (listing == null || mNewVersionShown)
            return false;
        try {
            String[] fields = listing.split("\\s*,\\s*");
            int versionCode = getPackageManager().getPackageInfo(mPackageName, 0).versionCode;
            return Integer.parseInt(fields[0]) > versionCode
                    && androidVersion >= Integer.parseInt(fields[1])
                    && runCounter >= Integer.parseInt(fields[2]);
        } catch (Exception e) {
            return false;
        }
    }

    public void showNewVersionPopup(int runCounter, boolean amazon, int androidVersion) {
        if (needToShowNewVersionPopup(runCounter, amazon, androidVersion)) {
            mNewVersionShown = true;
            ShowPopup(null, mPackageName, amazon);
        }
    }
}
