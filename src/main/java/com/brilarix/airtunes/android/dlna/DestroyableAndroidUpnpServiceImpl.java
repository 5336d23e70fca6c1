/*
 * Extends the Android UPnP service with a configuration that sends an Android-specific User-Agent
 * on outgoing HTTP requests and lists AVTransport and RenderingControl version 1 as exclusive
 * service types. Shutdown runs the parent's onDestroy on a separate thread, and the caller waits
 * for it, so onDestroy still returns only after the parent teardown has finished.
 */
package com.brilarix.airtunes.android.dlna;

import android.os.Build;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;
import org.jupnp.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.ServerClientTokens;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.spi.StreamClient;

public class DestroyableAndroidUpnpServiceImpl extends AndroidUpnpServiceImpl {

  private final Logger log = Loggers.getLogger(getClass());

  @Override
  protected UpnpServiceConfiguration createConfiguration() {
    return new AndroidUpnpServiceConfiguration() {
      @Override
      public StreamClient<?> createStreamClient() {
        // Need to use our own implementation with custom User-Agent
        return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService(), 10) {
          @Override
          public String getUserAgentValue(int majorVersion, int minorVersion) {
            // Combines the UPnP version with the OS name "Android" and the device's release
            // string; toString produces the header value.
            ServerClientTokens tokens = new ServerClientTokens(majorVersion, minorVersion);
            tokens.setOsName("Android");
            tokens.setOsVersion(Build.VERSION.RELEASE);
            return tokens.toString();
          }
        });
      }

      @Override
      public ServiceType[] getExclusiveServiceTypes() {
        // Builds a new array on each call that holds only these two service types.
        return new ServiceType[]{
          new UDAServiceType("AVTransport", 1),
          new UDAServiceType("RenderingControl", 1)
        };
      }
    };
  }

  @Override
  public void onDestroy() {
    Thread thread = new Thread() {
      public void run() {
        DestroyableAndroidUpnpServiceImpl.super.onDestroy();
      }
    };
    thread.start();
    try {
      thread.join();
    } catch (InterruptedException e) {
      // If interrupted, onDestroy returns without waiting further while the shutdown thread keeps
      // running.
      log.error("Unexpected interrupt");
      e.printStackTrace();
    }
  }
}
