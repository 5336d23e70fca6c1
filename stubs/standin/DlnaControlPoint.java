package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Stand-in DLNA control point (another device on the network): finds MediaServers on 127.0.0.1,
 * browses their ContentDirectory and fetches an item's stream.
 */
public final class DlnaControlPoint implements Closeable {
    private final UpnpService upnp = StandInUpnp.start();

    public void search() {
        upnp.getControlPoint().search(new UDADeviceTypeHeader(new UDADeviceType("MediaServer")));
    }

    /** The ContentDirectory of the first MediaServer found, or null. */
    public Service<?, ?> contentDirectory() {
        for (RemoteDevice device : upnp.getRegistry().getRemoteDevices()) {
            Service<?, ?> service = device.findService(new UDAServiceType("ContentDirectory"));
            if (service != null) {
                return service;
            }
        }
        return null;
    }

    /**
     * Browses the object; returns a container's title followed by "/" and its child count, and an
     * item's title followed by "=" and the URL of its first resource. Null when the browse fails.
     */
    public List<String> browse(String objectId, BrowseFlag flag) throws InterruptedException {
        final List<String> entries = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] failed = {false};
        upnp.getControlPoint().execute(new Browse(contentDirectory(), objectId, flag) {
            @Override
            public void received(ActionInvocation<?> invocation, DIDLContent didl) {
                for (Container container : didl.getContainers()) {
                    entries.add(container.getTitle() + "/" + container.getChildCount());
                }
                for (DIDLObject item : didl.getItems()) {
                    entries.add(item.getTitle() + "=" + item.getFirstResource().getValue());
                }
                done.countDown();
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMessage) {
                failed[0] = true;
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        return failed[0] ? null : entries;
    }

    /** Reads up to the given number of bytes of the URL and returns how many arrived. */
    public static int fetch(String url, int bytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            int total = 0;
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0 && total < bytes; n = in.read(buffer)) {
                total += n;
            }
            return total;
        } finally {
            c.disconnect();
        }
    }

    @Override
    public void close() {
        upnp.shutdown();
    }
}
