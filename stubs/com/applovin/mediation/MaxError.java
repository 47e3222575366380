// Stand-in for AppLovin MAX's MaxError (the stand-in SDK never fails, so nothing makes one).
package com.applovin.mediation;

public interface MaxError {
    String getMessage();

    Object getWaterfall();
}
