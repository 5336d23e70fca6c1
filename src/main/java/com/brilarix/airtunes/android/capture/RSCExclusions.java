/*
 * Decides whether this device is excluded from RSC capture. It matches the lowercase Build.DEVICE
 * against regex keys in a JSON map whose entries may bound the OS version. The list is read from a
 * cached download when one exists, otherwise from a bundled asset, and the result is stored in the
 * volatile excluded flag that RSCAudioCaptor reads. refresh downloads a new copy on a background
 * thread once the cache is older than 15 minutes, then reloads the flag.
 */
package com.brilarix.airtunes.android.capture;

import android.content.Context;
import android.os.Build;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;
import com.brilarix.airtunes.ProtocolVersion;
import com.brilarix.airtunes.android.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import flexjson.JSONDeserializer;
import flexjson.JSONException;

import org.slf4j.Logger;

public final class RSCExclusions {
    final Logger logger = Loggers.getLogger(getClass());
    /**
     * A single thread, so queued refreshes run one after another and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("RSCExclusions-Loader", true));
    /*
     * Exclude any devices where the RSC is known not to work.
     */
    volatile boolean excluded;

    /**
     * Downloads to a ".part" file first, so an interrupted download never becomes the cache. The
     * old cache is deleted before the move because commons-io moveFile rejects an existing
     * destination. On IOException only a warning is logged and the flag keeps its value.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                final File tmpFile = new File(cacheFile + ".part");
                FileUtils.copyURLToFile(new URL("http://config.example/rsc_exclusions_min_max.json"), tmpFile);
                FileUtils.deleteQuietly(cacheFile);
                FileUtils.moveFile(tmpFile, cacheFile);
                reload();
            } catch (IOException e) {
                logger.warn("Error loading remote RSC exclusions file", e);
            }
        }
    };

    private final Context context;
    final File cacheFile;

    public RSCExclusions(Context context) {
        this.context = context;
        cacheFile = new File(this.context.getCacheDir(), "rsc_exclusions_min_max.json");
        // Loads only from local files, with no network access.
        reload();
    }

    private static boolean loadAssetExclusions(Context context) throws IOException {
        InputStream is = context.getAssets().open("rsc_exclusions_min_max.json");
        try {
            return parseExclusions(new InputStreamReader(is));
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Invalid JSON becomes an IOException carrying the raw text, which loadExclusions handles like
     * an unreadable file.
     */
    private static boolean parseExclusions(Reader reader) throws IOException {
        String s = IOUtils.toString(reader);
        Map m;
        try {
            m = (Map) new JSONDeserializer<>().deserialize(s);
        } catch (JSONException e) {
            throw new IOException("Error deserialising JSON: " + s, e);
        }
        return isDeviceExcluded(m);
    }

    /**
     * Each key must match the whole lowercase device name, and its optional "min" and "max" bounds
     * are inclusive; a missing bound leaves that side open. Example: for {"abc.*": {"max": "7"}},
     * device "abc1" is excluded when compareVersion against 7 is zero or negative. Device "xabc"
     * never matches that key.
     */
    private static boolean isDeviceExcluded(Map<String, Map<String, String>> m) {
        for (String k : m.keySet()) {
            if (Pattern.matches(k, Build.DEVICE.toLowerCase())) {
                final Map<String, String> info = m.get(k);
                final ProtocolVersion min = info.containsKey("min") ? new ProtocolVersion(info.get("min")) : null;
                final ProtocolVersion max = info.containsKey("max") ? new ProtocolVersion(info.get("max")) : null;
                if (
                        (min == null || DeviceInfo.osVersion.compareVersion(min) >= 0) &&
                                (
                                        max == null || DeviceInfo.osVersion.compareVersion(max) <= 0
                                )
                ) return true;
            }
        }
        return false;
    }

    /**
     * An unreadable or invalid cache falls back to the asset. If the asset fails too, the device
     * counts as not excluded.
     */
    private boolean loadExclusions() {
        if (cacheFile.exists()) {
            try {
                return loadCachedExclusions();
            } catch (IOException e) {
                logger.error("Unable to load existing cached RSC exclusions file", e);
            }
        }
        try {
            return loadAssetExclusions(context);
        } catch (IOException e) {
            logger.error("Unable to load asset RSC exclusions file", e);
            return false;
        }
    }

    private boolean loadCachedExclusions() throws IOException {
        FileInputStream stream = new FileInputStream(cacheFile);
        try {
            return parseExclusions(new InputStreamReader(stream));
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Synchronized so the constructor and the refresh thread never write the flag from two loads
     * at once. Readers use the volatile field without locking.
     */
    synchronized void reload() {
        excluded = loadExclusions();
    }

    /**
     * lastModified is 0 when the cache is missing, so the first call always refreshes. Example: a
     * cache written 10 minutes ago gives 600000 ms, below 900000, and nothing happens; at 20
     * minutes the age is 1200000 ms and a download is scheduled. On a timeout or interruption the
     * download keeps running and updates the flag later.
     */
    public void refresh(boolean waitForRefresh) {
        long lastModified = cacheFile.lastModified();
        long now = System.currentTimeMillis();
        long maxAge = TimeUnit.MINUTES.toMillis(15L);
        if ((now - lastModified) < maxAge) return;
        Future<?> f = executor.submit(refreshTask);
        if (waitForRefresh) {
            try {
                f.get(10L, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                logger.warn("Interrupted whilst waiting for RSC exclusions to refresh");
            } catch (ExecutionException e) {
                logger.error("Unexpected error refreshing RSC exclusions", e);
            } catch (TimeoutException ignored) {
                logger.info("Timeout waiting for RSC exclusions to refresh");
            }
        }
    }

}
