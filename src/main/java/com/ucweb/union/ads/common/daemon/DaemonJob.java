/*
 * Base for jobs hosted by DaemonService, which passes each forwarded command and argument to
 * onCommand.
 */
package com.ucweb.union.ads.common.daemon;

/**
 * Daemon job
 */
public abstract class DaemonJob {

    protected abstract void onCommand(int command, int arg);

}
