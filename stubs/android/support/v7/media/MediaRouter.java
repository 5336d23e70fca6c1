/*
 * Keeps one router per process, whose published routes are announced on the main looper to every
 * callback sharing a category with the route.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the support library's media router (the support media router is not served).
 * Devices publish routes here; callbacks hear of the routes that match their selector, on the main
 * thread, as the real router calls them.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RouteInfo> routes = new CopyOnWriteArrayList<RouteInfo>();
    private final Map<Callback, MediaRouteSelector> callbacks = new ConcurrentHashMap<Callback, MediaRouteSelector>();

    /**
     * The router of the process.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * Adds a callback; with an active scan it hears at once of the routes already published.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // flags is ignored in this stub, unlike the support library, which uses it to choose
        // discovery. Routes already published reach the new callback at once, on the calling
        // thread.
        callbacks.put(callback, selector);
        for (RouteInfo route : routes) {
            if (route.matches(selector)) {
                callback.onRouteAdded(this, route);
            }
        }
    }

    /**
     * Removes a callback.
     */
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void publishRoute(RouteInfo route) {
        routes.add(route);
        notifyCallbacks(route, true);
    }

    public void withdrawRoute(RouteInfo route) {
        if (routes.remove(route)) {
            notifyCallbacks(route, false);
        }
    }

    private void notifyCallbacks(final RouteInfo route, final boolean added) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Callback, MediaRouteSelector> entry : callbacks.entrySet()) {
                    if (route.matches(entry.getValue())) {
                        if (added) {
                            entry.getKey().onRouteAdded(MediaRouter.this, route);
                        } else {
                            entry.getKey().onRouteRemoved(MediaRouter.this, route);
                        }
                    }
                }
            }
        });
    }

    /**
     * The router's callback.
     */
    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * A route: its control categories and its extras, which name the device behind it.
     */
    public static final class RouteInfo {
        private final Bundle extras;
        private final List<String> categories;

        public RouteInfo(List<String> categories, Bundle extras) {
            this.categories = categories;
            this.extras = extras;
        }

        public Bundle getExtras() {
            return extras;
        }

        boolean matches(MediaRouteSelector selector) {
            for (String category : selector.categories) {
                if (categories.contains(category)) {
                    return true;
                }
            }
            return false;
        }
    }
}
