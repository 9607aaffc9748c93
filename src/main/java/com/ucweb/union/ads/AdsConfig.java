package com.ucweb.union.ads;

/**
 * AdsConfig
 *
 */
public final class AdsConfig {
}
