/*
 * Gives SomaMopubAdapter a class name in this package, adding no behaviour of its own.
 */
package uk.co.zalnovik.rrfree;

public class SmaatoBanner extends uk.co.zalnovik.aifbase.SomaMopubAdapter {}
