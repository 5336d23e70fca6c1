package standin;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;

/**
 * Stand-in DLNA renderer (a device): a UPnP MediaRenderer on 127.0.0.1 with AVTransport and
 * RenderingControl (volume 0..100). Told to play a URL, it fetches it and counts the bytes,
 * reporting PLAYING while it does; it keeps the last volume it is set to.
 */
public final class DlnaRenderer implements Closeable {
    public final String name;
    public final String udn;
    private final UpnpService upnp;

    public volatile String uri = "";
    public volatile int volume = 50;
    private volatile HttpFetch fetch;

    public DlnaRenderer(String name) throws ValidationException {
        this.name = name;
        this.udn = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        upnp = StandInUpnp.start();
        LocalService<Transport> transport = new AnnotationLocalServiceBinder().read(Transport.class);
        transport.setManager(new DefaultServiceManager<Transport>(transport, Transport.class) {
            @Override
            protected Transport createServiceInstance() {
                return new Transport(DlnaRenderer.this);
            }
        });
        LocalService<Rendering> rendering = new AnnotationLocalServiceBinder().read(Rendering.class);
        rendering.setManager(new DefaultServiceManager<Rendering>(rendering, Rendering.class) {
            @Override
            protected Rendering createServiceInstance() {
                return new Rendering(DlnaRenderer.this);
            }
        });
        upnp.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(udn)), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name), new LocalService[] {transport, rendering}));
    }

    public boolean playing() {
        HttpFetch current = fetch;
        return current != null && current.running;
    }

    public long bytesReceived() {
        HttpFetch current = fetch;
        return current == null ? 0 : current.bytes;
    }

    public String contentType() {
        HttpFetch current = fetch;
        return current == null ? null : current.contentType;
    }

    /** Stops playing as if its own remote had been pressed. */
    public void stopPlayback() {
        HttpFetch current = fetch;
        if (current != null) {
            current.stop();
        }
    }

    @Override
    public void close() throws IOException {
        stopPlayback();
        upnp.shutdown();
    }

    synchronized void play() throws IOException {
        if (!playing()) {
            fetch = new HttpFetch(uri);
        }
    }

    public static final class Transport extends AbstractAVTransportService {
        private static final UnsignedIntegerFourBytes[] INSTANCES = {new UnsignedIntegerFourBytes(0)};
        private final DlnaRenderer renderer;

        Transport(DlnaRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return INSTANCES;
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) {
            renderer.uri = uri;
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
            return new MediaInfo(renderer.uri, "");
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
            return new TransportInfo(renderer.playing() ? TransportState.PLAYING : TransportState.STOPPED);
        }

        /**
         * Always an empty position, where a real renderer reports the current track's duration and
         * elapsed time.
         */
        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
            return new PositionInfo();
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
            return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes id) {
            renderer.stopPlayback();
        }

        @Override
        public void play(UnsignedIntegerFourBytes id, String speed) {
            try {
                renderer.play();
            } catch (IOException e) {
                // Nothing to play: the transport stays stopped
            }
        }

        /**
         * Pause does nothing, so the transport keeps reporting PLAYING, where a UPnP AVTransport
         * would move to PAUSED_PLAYBACK.
         */
        @Override
        public void pause(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void record(UnsignedIntegerFourBytes id) {
        }

        /**
         * Seeking is ignored and the stream keeps its place, where a real renderer jumps to the
         * target.
         */
        @Override
        public void seek(UnsignedIntegerFourBytes id, String unit, String target) {
        }

        @Override
        public void next(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes id) {
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
            return new TransportAction[] {TransportAction.Play, TransportAction.Stop};
        }
    }

    public static final class Rendering extends AbstractAudioRenderingControl {
        private static final UnsignedIntegerFourBytes[] INSTANCES = {new UnsignedIntegerFourBytes(0)};
        private final DlnaRenderer renderer;

        Rendering(DlnaRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return INSTANCES;
        }

        /**
         * Always false, and setMute below is ignored, where a real RenderingControl reports the
         * mute state last set.
         */
        @Override
        public boolean getMute(UnsignedIntegerFourBytes id, String channel) {
            return false;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) {
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) {
            return new UnsignedIntegerTwoBytes(renderer.volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes volume) {
            renderer.volume = volume.getValue().intValue();
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] {Channel.Master};
        }
    }
}
