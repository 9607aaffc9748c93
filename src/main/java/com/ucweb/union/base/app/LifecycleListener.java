package com.ucweb.union.base.app;

/**
 * Listener of the lifecycle of application
 */
public interface LifecycleListener {

  /**
   * For a listener registered after startup, this runs before onStart.
   */
  void onInit();

  void onStart();

}
