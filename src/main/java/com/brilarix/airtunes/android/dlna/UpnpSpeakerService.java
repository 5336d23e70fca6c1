/*
 * Discovers DLNA media renderers and reports found and lost speakers to a SpeakerListener. Binding
 * starts in the constructor. Once connected, it clears known remote devices, registers itself as a
 * registry listener, and searches for AVTransport devices every minute, starting at once. Added or
 * updated devices and their embedded devices are reported found if they are MediaRenderers with
 * AVTransport and RenderingControl, along with their Volume range. Removed renderers are reported
 * lost by key. onComplete stops searching, detaches from the registry and unbinds, under the same
 * lock as the connection callbacks.
 */
package com.brilarix.airtunes.android.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;
import com.brilarix.airtunes.android.CompletionListener;
import com.brilarix.airtunes.android.SpeakerDiscovery;
import com.brilarix.airtunes.android.SpeakerInfo;
import com.brilarix.airtunes.android.SpeakerKey;
import com.brilarix.airtunes.android.StreamType;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * Binds to the {@code AndroidUpnpService}, searches it for media renderers and reports
 * found and removed speakers to the listener.
 */
public final class UpnpSpeakerService extends DefaultRegistryListener implements CompletionListener {
    private final Logger log = Loggers.getLogger(getClass());
    private final Context context;
    private final SpeakerDiscovery.SpeakerListener listener;

    /**
     * Uses daemon threads so if the executor is not {@link #onComplete() stopped} it does not block
     * the service from termination.
     */
    private final ScheduledExecutorService searchExecutor = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("UpnpSpeakerService-Search", true));

    /**
     * Volatile because the connection callbacks write it, while the search thread and onComplete
     * read it.
     */
    volatile AndroidUpnpService upnpService;
    /**
     * Set by onComplete and checked when a connection arrives, so a late connection starts
     * nothing.
     */
    private volatile boolean stopped;

    public UpnpSpeakerService(Context context, SpeakerDiscovery.SpeakerListener listener) {
        this.context = context;
        this.listener = listener;
        if (!context.bindService(
                new Intent(context, DestroyableAndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Unable to bind to upnp service");
        }
    }

    private static SpeakerInfo createSpeaker(Device<?, ?, ?> device, int minVolume, int maxVolume) {
        // The key uses the udn identifier string with StreamType.DLNA, the same form
        // UpnpController looks up when setting volume.
        return new SpeakerInfo(new SpeakerKey(StreamType.DLNA, device.getIdentity().getUdn().getIdentifierString()),
                device.getDetails().getFriendlyName(), false, false, minVolume, maxVolume);
    }

    private static org.jupnp.model.meta.Service<?, ?> findService(Device<?, ?, ?> device, String serviceType) {
        return device.findService(new ServiceType("schemas-upnp-org", serviceType));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // A synchronized method here locks the connection object itself, which is the lock
        // onComplete takes, so setup and teardown cannot interleave.
        public synchronized void onServiceConnected(ComponentName className, IBinder service) {
            // The service can be stopped before we have a chance to connect to the remote device
            // and so need to check it so the state of threads doesn't change
            if (stopped) {
                return;
            }

            log.info("UpnpSpeakerService connected to AndroidUpnpService");
            upnpService = (AndroidUpnpService) service;
            // Clear any old remote devices we already know about
            upnpService.getRegistry().removeAllRemoteDevices();
            upnpService.getRegistry().addListener(UpnpSpeakerService.this);
            // Runs immediately and then each minute after the previous search ends; replies reach
            // this class through the registry listener callbacks.
            searchExecutor.scheduleWithFixedDelay(new Runnable() {
                public final void run() {
                    UDAServiceType upnpType = new UDAServiceType("AVTransport");
                    upnpService.getControlPoint().search(new UDAServiceTypeHeader(upnpType));
                }
            }, 0, 1, TimeUnit.MINUTES);
        }

        public synchronized void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * Reports the device as lost; the zero volumes do not matter because only the key is passed
     * on.
     */
    private void addIfRenderer(Device<?, ?, ?> device) {
        if (device.getType().getType().equals("MediaRenderer")) {
            // This is triggered when a media renderer is removed
            SpeakerInfo speakerInfo = createSpeaker(device, 0, 0);
            listener.onSpeakerLost(speakerInfo.key);
        }
    }

    private void addDevice(RemoteDevice device) {
        // The root device is checked first, then each embedded device, because a renderer can be
        // nested inside another device.
        RemoteDevice[] embeddedDevices = device.findEmbeddedDevices();
        addRenderer(device);
        for (RemoteDevice embeddedDevice : embeddedDevices) {
            addRenderer(embeddedDevice);
        }
    }

    private void addRenderer(RemoteDevice device) {
        if (!device.getType().getType().equals("MediaRenderer")) {
            return;
        }
        String name = device.getDetails().getFriendlyName();
        log.info("Found UPnP device: name={} udn={}", name, device.getIdentity().getUdn());

        // Make sure the device supports the transport service
        if (findService(device, "AVTransport") == null) {
            log.warn("Device {} does not expose AVTransport service", name);
            return;
        }

        org.jupnp.model.meta.Service<?, ?> renderingControl = findService(device, "RenderingControl");
        if (renderingControl == null) {
            log.warn("Device {} does not expose RenderingControl service", name);
            return;
        }

        // Stays 0 and 0 when the device has no Volume variable or no allowed range.
        int min = 0;
        int max = 0;
        StateVariable<?> volumeVar = renderingControl.getStateVariable("Volume");
        if (volumeVar != null) {
            StateVariableAllowedValueRange valueRange = renderingControl.getStateVariable("Volume").getTypeDetails().getAllowedValueRange();
            if (valueRange != null) {
                // The range bounds are cast to int before being stored in SpeakerInfo.
                min = (int) valueRange.getMinimum();
                max = (int) valueRange.getMaximum();
            }
        }
        log.info("Volume range for new speaker: min={} max={}", min, max);

        listener.onSpeakerFound(createSpeaker(device, min, max));
    }

    // ################################################################################
    //                          CompletionListener (1)
    // ################################################################################

    public final void onComplete() {
        // Synchronising on serviceConnection shares the lock of its synchronized callbacks, so a
        // connection cannot be half set up while teardown runs.
        synchronized (serviceConnection) {
            // Prevent any additional pending search tasks from being executed
            searchExecutor.shutdown();
            if (upnpService != null) {
                // Only needed when connected, since the listener is registered only in
                // onServiceConnected.
                upnpService.getRegistry().removeListener(this);
            }
            // Unbinds whether or not connected. If the connection arrives later anyway, the stopped
            // flag makes onServiceConnected return without setting anything up.
            context.unbindService(serviceConnection);
            stopped = true;
        }
    }

    // ################################################################################
    //                          RegistryListener (4)
    // ################################################################################

    public final void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        addDevice(device);
    }

    public final void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
        log.info("Removed UPnP device: {}", device);
        // Root and embedded devices are checked alike, matching how addDevice reports them.
        RemoteDevice[] embeddedDevices = device.findEmbeddedDevices();
        addIfRenderer(device);
        for (RemoteDevice embeddedDevice : embeddedDevices) {
            addIfRenderer(embeddedDevice);
        }
    }

    public final void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
        // An update goes through the same path as an add, so the listener can receive
        // onSpeakerFound again for a known key.
        addDevice(device);
    }

    public final void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
        log.warn("Remote device discovery failed", ex);
    }
}
