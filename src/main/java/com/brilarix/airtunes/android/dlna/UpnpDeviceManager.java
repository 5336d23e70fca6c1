/*
 * Publishes the app as a UPnP MediaServer device through a bound Android UPnP service. bind starts
 * the binding and arms a latch. When the service connects, it releases the latch and registers the
 * device with three local services, one a content directory backed by the HttpAudioServer. unbind
 * and restart wait on that latch, up to 10 seconds, before touching the registry, so they can
 * follow bind immediately. The device UDN is generated once and kept in preferences, so it stays
 * the same across runs.
 */
package com.brilarix.airtunes.android.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.AppPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.profile.HeaderDeviceDetailsProvider;
import org.jupnp.model.types.DLNACaps;
import org.jupnp.model.types.DLNADoc;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.jupnp.support.connectionmanager.ConnectionManagerService;

public final class UpnpDeviceManager {
    private final Logger log = Loggers.getLogger(this.getClass());
    private final UDN udn;
    private final Context context;
    /**
     * Guarded by the instance lock in bind, unbind and restart; true from a successful bindService
     * call until unbind.
     */
    private volatile boolean bound;
    volatile AndroidUpnpService upnpService;
    /**
     * Recreated on each bind before bindService, so the connection callback releases the latch of
     * the current binding.
     */
    volatile CountDownLatch bindLatch;
    private ServiceConnection connection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            UpnpDeviceManager.this.upnpService = (AndroidUpnpService) service;
            UpnpDeviceManager.this.bindLatch.countDown();
            // The device is registered each time the platform delivers a connection.
            UpnpDeviceManager.this.registerDevice();
        }

        public final void onServiceDisconnected(ComponentName cn) {
            UpnpDeviceManager.this.upnpService = null;
        }
    };
    final HttpAudioServer server;

    public UpnpDeviceManager(Context context, HttpAudioServer server) {
        this.context = context;
        // A missing preference means first run: a random UUID is created and stored, so later runs
        // announce the same device identity.
        String udnStr = AppPreferences.INSTANCE.getPrefs().getString("upnp.udn", null);
        if (udnStr == null) {
            udnStr = UUID.randomUUID().toString();
            AppPreferences.INSTANCE.put("upnp.udn", udnStr);
        }

        // UUID.fromString throws IllegalArgumentException if the stored value is not a valid UUID.
        this.udn = new UDN(UUID.fromString(udnStr));
        this.server = server;
    }

    /**
     * Blocks for up to 10 s and throws IllegalStateException on timeout or on an interrupt, which
     * is kept on the thread.
     */
    private void awaitService() {
        try {
            if (!this.bindLatch.await(10L, TimeUnit.SECONDS)) {
                throw new IllegalStateException("AndroidUpnpService failed to bins after 10 seconds");
            }
        } catch (InterruptedException e) {
            this.log.error("Unexpected interrupt", e);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for AndroidUpnpService", e);
        }

    }

    public final synchronized void bind() {
        if (!this.bound) {
            this.bindLatch = new CountDownLatch(1);
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if needed. A false
            // return throws and leaves bound false, so a later bind can retry.
            if (!this.context.bindService(new Intent(this.context, DestroyableAndroidUpnpServiceImpl.class), this.connection, 1)) {
                throw new IllegalStateException("Unable to bind to upnp service");
            }

            this.bound = true;
        }

    }

    public final synchronized void unbind() {
        if (this.bound) {
            // bindService returns before the connection arrives; the latch wait ensures
            // upnpService is set before the registry is used.
            this.awaitService();
            // Local devices are removed while the service is still bound, before the connection is
            // released.
            this.upnpService.getRegistry().removeAllLocalDevices();
            this.context.unbindService(this.connection);
            this.bound = false;
        }

    }

    /**
     * Replaces the announced device with a freshly built one; does nothing when not bound.
     */
    public final synchronized void restart() {
        if (this.bound) {
            this.awaitService();
            this.upnpService.getRegistry().removeAllLocalDevices();
            this.registerDevice();
        }

    }

    /**
     * Called from the connection callback and from restart; upnpService must already be set.
     */
    final void registerDevice() {
        try {
            Registry registry = this.upnpService.getRegistry();
            DeviceIdentity identity = new DeviceIdentity(this.udn);
            UDADeviceType type = new UDADeviceType("MediaServer", 1);
            // Details shown to clients that only talk to Windows Media Player sharing (matched by User-Agent)
            DeviceDetails wmpDetails = new DeviceDetails("AllStream: " + Build.MODEL,
                    new ManufacturerDetails("Acme Apps", "http://www.acme.example"),
                    new ModelDetails("Windows Media Player Sharing", "Windows Media Player Sharing", "12.0"),
                    "000da201238c", "100000000001", "http://app.acme.example",
                    new DLNADoc[]{new DLNADoc("DMS", DLNADoc.Version.V1_5)},
                    new DLNACaps(new String[]{"av-upload", "image-upload", "audio-upload"}));
            // Requests not matched by the header keys below get these details; they differ from
            // the alternate set only in the model fields.
            DeviceDetails defaultDetails = new DeviceDetails("AllStream: " + Build.MODEL,
                    new ManufacturerDetails("Acme Apps", "http://www.acme.example"),
                    new ModelDetails("AllStream", "AllStream", "1"),
                    "000da201238c", "100000000001", "http://app.acme.example",
                    new DLNADoc[]{new DLNADoc("DMS", DLNADoc.Version.V1_5)},
                    new DLNACaps(new String[]{"av-upload", "image-upload", "audio-upload"}));
            Map<HeaderDeviceDetailsProvider.Key, DeviceDetails> detailsByHeader = new HashMap<>();
            // Each key pairs a header name with a pattern; requests whose User-Agent matches
            // either one get the alternate details.
            detailsByHeader.put(new HeaderDeviceDetailsProvider.Key("User-Agent", "FDSSDP"), wmpDetails);
            detailsByHeader.put(new HeaderDeviceDetailsProvider.Key("User-Agent", "Xbox.*"), wmpDetails);
            HeaderDeviceDetailsProvider provider = new HeaderDeviceDetailsProvider(defaultDetails, detailsByHeader);
            // Filled in index order: connection manager, content directory, registrar.
            LocalService[] services = new LocalService[3];
            LocalService connectionManager = (new AnnotationLocalServiceBinder()).read(ConnectionManagerService.class);
            connectionManager.setManager(new DefaultServiceManager<>(connectionManager, ConnectionManagerService.class));
            services[0] = connectionManager;
            LocalService contentDirectory = (new AnnotationLocalServiceBinder()).read(DlnaContentDirectory.class);
            // A custom manager so each DlnaContentDirectory it creates receives the
            // HttpAudioServer; the other two services use the default manager.
            contentDirectory.setManager(new DefaultServiceManager(contentDirectory, DlnaContentDirectory.class) {
                @Override
                protected final Object createServiceInstance() {
                    return new DlnaContentDirectory(UpnpDeviceManager.this.server);
                }
            });
            services[1] = contentDirectory;
            LocalService registrar = (new AnnotationLocalServiceBinder()).read(MediaReceiverRegistrarService.class);
            registrar.setManager(new DefaultServiceManager<>(registrar, MediaReceiverRegistrarService.class));
            services[2] = registrar;
            // The null argument is the device's icon list, so the device is announced without
            // icons.
            registry.addDevice(new LocalDevice(identity, type, provider, null, services));
        } catch (ValidationException e) {
            this.log.error("Error creating local device. Msg: {}", e.getMessage());
        }
    }

}
