// Stand-in for the AppLovin SDK's settings (no sound is ever played, so muting keeps no state).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setMuted(boolean muted) {
    }
}
