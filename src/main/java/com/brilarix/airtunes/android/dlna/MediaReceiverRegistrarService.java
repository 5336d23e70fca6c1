/*
 * Local UPnP service that only inherits the library's media receiver registrar behaviour;
 * UpnpDeviceManager registers it as the device's third service.
 */
package com.brilarix.airtunes.android.dlna;

import org.jupnp.support.xmicrosoft.AbstractMediaReceiverRegistrarService;

public class MediaReceiverRegistrarService extends AbstractMediaReceiverRegistrarService {
   public MediaReceiverRegistrarService() {
      super();
   }
}
