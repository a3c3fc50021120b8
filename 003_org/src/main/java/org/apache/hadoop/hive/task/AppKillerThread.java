/*
 * Runs the given manager's killUnmanagedApps once, on its own named thread, so the YARN scan and
 * kills happen off the caller's thread.
 */
package org.apache.hadoop.hive.task;

/**
 * description: Task Kill Thread 
 */
public class AppKillerThread extends Thread {
  private final AppManager jobManager;

  public AppKillerThread(AppManager jobManager, String threadName) {
    super(threadName);
    this.jobManager = jobManager;
  }

  @Override
  public void run() {
    jobManager.killUnmanagedApps();
  }
}
