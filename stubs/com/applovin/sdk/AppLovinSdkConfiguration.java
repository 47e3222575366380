// Stand-in for the AppLovin SDK's configuration: the consent region comes from the device locale's country.
package com.applovin.sdk;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    // The EEA: the EU 27, Iceland, Liechtenstein and Norway.
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO");

    private final ConsentDialogState mConsentDialogState;

    /**
     * The real state comes with the server's configuration; here the first locale's country picks
     * it, and an empty country gives UNKNOWN.
     */
    AppLovinSdkConfiguration(Context context) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        if (country == null || country.isEmpty())
            mConsentDialogState = ConsentDialogState.UNKNOWN;
        else if (GDPR_COUNTRIES.contains(country.toUpperCase(java.util.Locale.ROOT)))
            mConsentDialogState = ConsentDialogState.APPLIES;
        else
            mConsentDialogState = ConsentDialogState.DOES_NOT_APPLY;
    }

    public ConsentDialogState getConsentDialogState() {
        return mConsentDialogState;
    }
}
