// Stand-in for Facebook Audience Network's AdSettings (no ad is requested, so the options keep no state).
package com.facebook.ads;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}
