/*
 * Binds to the RSC service in another package and makes start block until the connection arrives.
 * start passes the 44.1 kHz preference and the TCP port as intent extras, retries bindService,
 * then waits on a latch that onServiceConnected releases; stop unbinds. Both methods are
 * synchronized, while service and the latch are volatile because the connection callbacks arrive
 * on another thread.
 */
package com.brilarix.airtunes.android.rscclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RscServiceClient {

  private static final String TAG = "AS-" + RscServiceClient.class.getSimpleName();
  private final Context context;
  /**
   * Non-null means connected; start returns early and stop unbinds only in that state.
   */
  private volatile RscService service;
  private volatile CountDownLatch connectedLatch;
  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      service = RscService.Stub.asInterface(binder);
      connectedLatch.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The binding is not released here, so a later stop() skips unbindService.
      service = null;
    }
  };

  public RscServiceClient(Context context) {
    this.context = context;
  }

  public final synchronized void stop() {
    if (service != null) {
      try {
        context.unbindService(connection);
      } catch (IllegalArgumentException e) {
        // The warning is logged and service is still cleared below.
        Log.w(TAG, "Error when stopping RSCServiceClient", e);
      }
      service = null;
    }
  }

  public final synchronized void start(boolean try441KhzFirst, int tcpPort) throws InterruptedException, TimeoutException {
    if (service != null) {
      return;
    }
    // Created before binding so that onServiceConnected always finds a latch to release.
    connectedLatch = new CountDownLatch(1);
    Intent intent = new Intent();
    intent.setClassName("com.brilarix.airtunes.android.rsc",
            "com.brilarix.airtunes.android.rsc.RSCServiceImpl");
    intent.putExtra("try441KhzFirst", try441KhzFirst);
    intent.putExtra("tcpPort", tcpPort);
    boolean success = false;
    // One initial attempt plus up to 10 retries
    for (int i = 0; ; i++) {
      // With a 1-second sleep between calls, a failing bind is attempted 11 times over roughly 10
      // seconds.
      success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
      if (success || i >= 10) {
        break;
      }
      Log.w(TAG, "RSCService bindService call failed. Will retry");
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        // Restoring the flag lets the loop continue, and the await below then throws
        // InterruptedException at once.
        Thread.currentThread().interrupt();
      }
    }
    // After a successful bind this waits up to a further 10 seconds for the connection callback.
    if (!success || !connectedLatch.await(10, TimeUnit.SECONDS)) {
      if (success) {
        // The binding is released here, because stop() only unbinds once connected.
        context.unbindService(connection);
      }
      throw new TimeoutException("RSCService bind failed after 10 seconds");
    }
  }
}
