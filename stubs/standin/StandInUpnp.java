package standin;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;

/**
 * A UPnP stack for a stand-in device, on the local address like the app's.
 */
final class StandInUpnp {
    static UpnpService start() {
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnp.startup();
        return upnp;
    }
}
