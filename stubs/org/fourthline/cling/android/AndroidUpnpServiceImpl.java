package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Stand-in for Cling's Android glue, on jUPnP: an Android service that runs one UPnP stack from
 * onCreate to onDestroy and hands its registry and control point to bound clients.
 */
public class AndroidUpnpServiceImpl extends Service {
    protected UpnpService upnpService;
    protected final Binder binder = new LocalBinder();

    private final class LocalBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A plain jUPnP stack: unlike Cling's service, it has no Android router, so a change of
        // Wi-Fi network is not followed.
        upnpService = new UpnpServiceImpl(createConfiguration());
        upnpService.startup();
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }
}
