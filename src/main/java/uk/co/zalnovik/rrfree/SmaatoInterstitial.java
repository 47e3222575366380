/*
 * Gives SomaMopubAdapterInterstitial a class name in this package, adding no behaviour of its own.
 */
package uk.co.zalnovik.rrfree;

public class SmaatoInterstitial extends uk.co.zalnovik.aifbase.SomaMopubAdapterInterstitial {}
