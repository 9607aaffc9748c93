/*
 * Marks a loader as a Runnable, so running it starts one ad load.
 */
package com.ucweb.union.ads.mediation.loader;

public interface AdLoadTask extends Runnable {
}
