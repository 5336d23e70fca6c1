/*
 * Intercepts bindService and unbindService on the app's ContextImpl. install registers a Service
 * under a package name. A bind whose intent names that package, by component or by package, calls
 * onBind at once and posts onServiceConnected to the main looper, so the caller sees the binder
 * only after the looper runs. Any other bind goes to Robolectric's own handling, and reset clears
 * both maps between tests.
 */
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's part in binding services of other packages (the RSC service app, Play billing):
 * a bind to a package that has a stand-in hands that stand-in the bind intent, extras included,
 * and delivers its binder on the main thread; unbinding tells the stand-in.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowOtherPackages extends ShadowContextImpl {
    private static final Map<String, Service> standIns = new ConcurrentHashMap<String, Service>();
    /**
     * Keeps the intent each connection bound with, so unbindService can find the package and pass
     * the same intent to onUnbind.
     */
    private static final Map<ServiceConnection, Intent> bound = new ConcurrentHashMap<ServiceConnection, Intent>();

    public static void install(String packageName, Service standIn) {
        standIns.put(packageName, standIn);
    }

    public static void reset() {
        standIns.clear();
        bound.clear();
    }

    private static String packageOf(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        String packageName = packageOf(intent);
        final Service standIn = packageName == null ? null : standIns.get(packageName);
        if (standIn == null) {
            return super.bindService(intent, connection, flags);
        }
        // The connection is told of a component made from the package and the installed service's
        // class name.
        final ComponentName component = new ComponentName(packageName, standIn.getClass().getName());
        final IBinder binder = standIn.onBind(intent);
        bound.put(connection, intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(component, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Intent intent = bound.remove(connection);
        // A connection not bound through standIns falls back to Robolectric's unbinding.
        if (intent == null) {
            super.unbindService(connection);
            return;
        }
        standIns.get(packageOf(intent)).onUnbind(intent);
    }
}
