package android.support.v7.d;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the support library's media router, under the name the app's callers use (the
 * support media router is not served). Devices publish routes here; callbacks hear of the routes
 * that match their selector, on the main thread, as the real router calls them.
 */
public final class g {
    private static g instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<g_2> routes = new CopyOnWriteArrayList<g_2>();
    private final Map<a_2, f> callbacks = new ConcurrentHashMap<a_2, f>();

    /**
     * The router of the process.
     */
    public static synchronized g a(Context context) {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    /**
     * Adds a callback; with an active scan it hears at once of the routes already published.
     */
    public void a(f selector, a_2 callback, int flags) {
        callbacks.put(callback, selector);
        for (g_2 route : routes) {
            if (route.matches(selector)) {
                callback.onRouteAdded(this, route);
            }
        }
    }

    /**
     * Removes a callback.
     */
    public void a(a_2 callback) {
        callbacks.remove(callback);
    }

    public void publishRoute(g_2 route) {
        routes.add(route);
        notifyCallbacks(route, true);
    }

    public void withdrawRoute(g_2 route) {
        if (routes.remove(route)) {
            notifyCallbacks(route, false);
        }
    }

    private void notifyCallbacks(final g_2 route, final boolean added) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<a_2, f> entry : callbacks.entrySet()) {
                    if (route.matches(entry.getValue())) {
                        if (added) {
                            entry.getKey().onRouteAdded(g.this, route);
                        } else {
                            entry.getKey().onRouteRemoved(g.this, route);
                        }
                    }
                }
            }
        });
    }

    /**
     * The router's callback.
     */
    public abstract static class a_2 {
        public void onRouteAdded(g router, g_2 route) {
        }

        public void onRouteChanged(g router, g_2 route) {
        }

        public void onRouteRemoved(g router, g_2 route) {
        }
    }

    /**
     * A route: its control categories and its extras (s), which name the device behind it.
     */
    public static final class g_2 {
        public final Bundle s;
        private final List<String> categories;

        public g_2(List<String> categories, Bundle extras) {
            this.categories = categories;
            this.s = extras;
        }

        boolean matches(f selector) {
            for (String category : selector.categories) {
                if (categories.contains(category)) {
                    return true;
                }
            }
            return false;
        }
    }
}
