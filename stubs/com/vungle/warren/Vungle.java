// Stand-in for the Vungle SDK's CCPA call (no ad is requested, so the status keeps no state).
package com.vungle.warren;

public class Vungle {
    public enum Consent { OPTED_OUT }

    public static void updateCCPAStatus(Consent status) {
    }
}
