package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * Stand-in for Cling's Android glue (jUPnP has none): what the binder of AndroidUpnpServiceImpl
 * gives its clients.
 */
public interface AndroidUpnpService {
    /**
     * Cling's interface also has get() and getConfiguration(), which are absent here.
     */
    Registry getRegistry();

    ControlPoint getControlPoint();
}
