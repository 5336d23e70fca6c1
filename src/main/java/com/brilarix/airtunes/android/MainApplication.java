/*
 * Sets up process-wide state at startup: the SAX driver, logging routed to logcat, crash
 * reporting, two stacked uncaught-exception handlers, and the application context for DNS-SD and
 * preferences. It then registers lazily built audio captors with the capture manager, choosing
 * them by device capability.
 */
package com.brilarix.airtunes.android;

import android.app.Application;
import android.content.Context;

import com.apple.dnssd.DnssdAndroidContextHolder;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.capture.Captor;
import com.brilarix.airtunes.android.capture.CaptureManager;
import com.brilarix.airtunes.android.capture.Lazy;
import com.brilarix.airtunes.android.capture.MemPatchAudioCaptor;
import com.brilarix.airtunes.android.capture.Producer;
import com.brilarix.airtunes.android.capture.RSCAudioCaptor;
import com.brilarix.airtunes.android.dlna.LogcatHandler;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.seamless.util.logging.LoggingUtil;
import org.slf4j.impl.HandroidLoggerAdapter;

/**
 * Application entry point
 */
@ReportsCrashes(formUri = "https://crash-reports.example/crash_report/acra-app", reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT, logcatArguments = { "-t", "500", "-v", "threadtime" })
public class MainApplication extends Application {
    final org.slf4j.Logger log = Loggers.getLogger(getClass());

    @Override
    public void onCreate() {
        super.onCreate();

        // Makes SAX reader lookups by this property use the XmlPull-based SAX2 driver.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        // Replaces the java.util.logging root handlers so library logs reach logcat; the cling
        // logger is then held at INFO.
        LoggingUtil.resetRootHandler(new LogcatHandler());
        HandroidLoggerAdapter.DEBUG = true;
        Logger.getLogger("org.fourthline.cling").setLevel(Level.INFO);

        // ACRA.init installs its own default handler, so it must run before the wrappers below
        // capture the current default.
        ACRA.init(this);

        // The first wrapper logs each uncaught exception with its thread and then passes it to the
        // default that was set before it.
        final UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable ex) {
                log.error("Uncaught exception in thread {}", thread, ex);
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });

        // The second wrapper sits on top of the first, so it runs first. It drops any exception
        // whose message mentions MediaPlayer.finalize, and that exception is then neither logged
        // nor reported. All other exceptions go down the chain.
        final UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable ex) {
                if (ex.getMessage() != null && ex.getMessage().contains("android.media.MediaPlayer.finalize")) {
                    log.warn("Filtering out android.media.MediaPlayer.finalize exception");
                    return;
                }
                previousHandler.uncaughtException(thread, ex);
            }
        });

        DnssdAndroidContextHolder.set(getApplicationContext());
        AppPreferences.INSTANCE.context = getApplicationContext();

        final Context context = getApplicationContext();
        final CaptureManager manager = CaptureManager.INSTANCE;
        // Each captor is registered as a Lazy around a producer that captures the final context,
        // so nothing is built here. A device may end up with both captors, one or neither.
        if (DeviceInfo.isAudioRouteSupported())
            manager.captors.put(RSCAudioCaptor.type, new Lazy<Captor>(new Producer<Captor>() {
                @Override
                public final Captor produce() {
                    return CaptureManager.createRsCaptor(context);
                }
            }));
        if (DeviceInfo.isPreLollipop())
            manager.captors.put(MemPatchAudioCaptor.type, new Lazy<Captor>(new Producer<Captor>() {
                @Override
                public final Captor produce() {
                    return CaptureManager.createPatchCaptor(context);
                }
            }));
    }
}
