package uk.co.zalnovik.fireballUI;

import android.os.Build;

// Small helpers shared by the studio's games.

public class HelperAPIs {
	// The device's API level, e.g. 28 for Android 9.
	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}
}
