package standin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;

/**
 * A UPnP stack for a stand-in device, on the local address like the app's. Its threads are the
 * device's own: an exception that ends one is printed and goes no further, since on a network it
 * could never reach the app's process-wide handler.
 */
final class StandInUpnp {
    static UpnpService start() {
        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration() {
            @Override
            protected ExecutorService createDefaultExecutorService() {
                ThreadPoolExecutor executor = (ThreadPoolExecutor) super.createDefaultExecutorService();
                final ThreadFactory threads = executor.getThreadFactory();
                executor.setThreadFactory(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable task) {
                        Thread thread = threads.newThread(task);
                        thread.setName("standin-" + thread.getName());
                        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread t, Throwable e) {
                                System.err.println("Stand-in UPnP thread " + t.getName() + " ended: " + e);
                            }
                        });
                        return thread;
                    }
                });
                return executor;
            }
        });
        upnp.startup();
        return upnp;
    }
}
