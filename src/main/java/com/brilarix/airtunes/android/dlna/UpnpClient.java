/*
 * Runs UPnP actions on DLNA devices synchronously over a bound upnp Android service. The
 * constructor starts the binding, and the connection callback later stores the service in a
 * volatile field; it clears that field on disconnect. findService resolves a device by udn from
 * the control point registry, then a service type within it. executeAndWait wraps each action
 * callback in a blocking decorator and then a logging decorator, hands it to the control point,
 * and waits up to 30 seconds. A reported failure becomes a DlnaException. getTransportInfo and
 * stop build AVTransport actions on this path, and unbind releases the binding.
 */
package com.brilarix.airtunes.android.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brilarix.airtunes.Loggers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.TransportInfo;

public class UpnpClient {
    /**
     * Static so the static nested callbacks can log through it as well.
     */
    static final Logger log = Loggers.getLogger(UpnpClient.class);

    private final Context context;
    // Set while the upnp service is connected
    private volatile AndroidUpnpService upnpService;

    public UpnpClient(Context context) {
        this.context = context;
        // Binding is asynchronous, so upnpService stays null until onServiceConnected runs, and
        // findService throws until then; a false return means the bind could not be made at all.
        if (!context.bindService(
                new Intent(context, DestroyableAndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Unable to bind to upnp service");
        }
    }

    /**
     * Finds the service of a particular type on a device (identified by the udn)
     *
     * @throws DlnaException if the device or service was not found
     */
    final org.jupnp.model.meta.Service<?, ?> findService(String udn, String serviceType) throws DlnaException {
        // The volatile field is read once, so a disconnect between the null check and the registry
        // lookup cannot leave a null reference in use.
        AndroidUpnpService upnp = upnpService;
        if (upnp == null) {
            throw new DlnaException("Upnp service not connected");
        }
        // Passing false to getDevice lets the lookup match embedded devices as well as root
        // devices.
        Device<?, ?, ?> device = upnp.getControlPoint().getRegistry().getDevice(new UDN(udn), false);
        if (device == null) {
            throw new DlnaException("Device with id " + udn + " not found");
        }

        // Only the schemas-upnp-org namespace is searched, so "AVTransport" or "RenderingControl"
        // resolve to the standard UPnP services.
        org.jupnp.model.meta.Service<?, ?> service = device.findService(new ServiceType("schemas-upnp-org", serviceType));
        if (service == null) {
            throw new DlnaException("Service " + serviceType + " for device " + udn + " not found");
        }
        return service;
    }

    public final TransportInfo getTransportInfo(final String udn) throws DlnaException {
        // The reference carries the callback's value back to this thread; executeAndWait only
        // returns after success has run, so the value is already set when it is read.
        final AtomicReference<TransportInfo> transportInfo = new AtomicReference<>();
        Service<?, ?> avTransport = findService(udn, "AVTransport");
        executeAndWait(new GetTransportInfo(avTransport) {
            @Override
            public final void received(ActionInvocation actionInvocation, TransportInfo tInfo) {
                transportInfo.set(tInfo);
            }

            // Left empty because failures reach the caller as a DlnaException through
            // BlockingActionCallback.
            @Override
            public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
        return transportInfo.get();
    }

    public final synchronized void unbind() {
        context.unbindService(serviceConnection);
    }

    /**
     * Instance field initialisers run before the constructor body, so this connection exists when
     * the constructor passes it to bindService, even though it is declared below.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = (AndroidUpnpService) service;
        }

        public final void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * See {@link BlockingActionCallback}
     */
    final void executeAndWait(ActionCallback callback) throws DlnaException {
        // Calls pass through the logging decorator first, then the blocking one, then the original
        // callback, so a failure is logged before the waiting thread is released.
        BlockingActionCallback blockingDecorator = new BlockingActionCallback(callback);
        LoggingActionCallback loggingDecorator = new LoggingActionCallback(blockingDecorator);
        upnpService.getControlPoint().execute(loggingDecorator);
        // Blocks the calling thread until success or failure releases the latch, or the 30 second
        // timeout expires.
        String errorMsg = blockingDecorator.awaitResult();
        if (errorMsg != null) {
            throw new DlnaException(errorMsg);
        }
    }

    public final void stop(String udn) throws DlnaException {
        Service<?, ?> avTransport = findService(udn, "AVTransport");
        executeAndWait(new Stop(avTransport) {
            @Override
            public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        });
    }

    /**
     * Forwards the result to the delegate and lets the caller wait for it.
     */
    private static final class BlockingActionCallback extends ActionCallback {
        /**
         * A count of one is released by whichever of success or failure runs.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private final ActionCallback delegate;
        private volatile String errorMessage;

        BlockingActionCallback(ActionCallback delegate) {
            // Uses the delegate's invocation, so the control point executes the action the caller
            // built.
            super(delegate.getActionInvocation());
            this.delegate = delegate;
        }

        /**
         * Returns null on success
         */
        final String awaitResult() {
            int timeout = 30;
            try {
                if (!latch.await(timeout, TimeUnit.SECONDS)) {
                    return "Connect of DLNA device failed after " + timeout
                            + " seconds. This timeout should always be pre-empted by a timeout in Cling.";
                }
            } catch (InterruptedException e) {
                // An interrupted wait has no result, so it is reported as a failure and the
                // interrupt is kept on the thread.
                log.error("Unexpected interrupt whilst awaiting DLNA result", e);
                Thread.currentThread().interrupt();
                return "Interrupted whilst awaiting DLNA result";
            }
            // Null when success released the latch, because only failure assigns the message.
            return errorMessage;
        }

        public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            delegate.failure(invocation, operation, defaultMsg);
            // Produces text such as "Stop failed: <defaultMsg>". It is set before countDown, so
            // the woken waiter sees it.
            errorMessage = invocation.getAction().getName() + " failed: " + defaultMsg;
            latch.countDown();
        }

        public final void success(ActionInvocation invocation) {
            // The delegate runs before the latch is released, so values such as the one stored by
            // received exist when awaitResult returns.
            delegate.success(invocation);
            latch.countDown();
        }
    }

    /**
     * Logs each failure with the action name, then forwards both outcomes unchanged to the wrapped
     * callback.
     */
    private static final class LoggingActionCallback extends ActionCallback {
        private final ActionCallback delegate;

        LoggingActionCallback(ActionCallback delegate) {
            super(delegate.getActionInvocation());
            this.delegate = delegate;
        }

        public final void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            log.error(invocation.getAction().getName() + " failed: {}", defaultMsg);
            delegate.failure(invocation, operation, defaultMsg);
        }

        public final ActionInvocation getActionInvocation() {
            return delegate.getActionInvocation();
        }

        public final void success(ActionInvocation invocation) {
            delegate.success(invocation);
        }
    }
}
