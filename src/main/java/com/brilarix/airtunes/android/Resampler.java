/*
 * Copies a native resampling executable from the app's assets into private storage, and holds the
 * input and output formats plus handles for the process, its streams and helper threads. Install
 * must succeed before any instance can be built; the engine path and the installed flag are static
 * and shared.
 */
package com.brilarix.airtunes.android;

import android.content.Context;

import com.brilarix.airtunes.AudioFormat;
import com.brilarix.airtunes.Loggers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Underlying native resampling engine
 */
public class Resampler {
    /**
     * Reads stderr to the end and discards it, so a process writing a lot of errors does not block
     * on a full pipe.
     */
    final class OutputReader extends Thread {
        OutputReader() {
        }

        @Override
        public final void run() {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stderr));
            try {
                // Drain the process's error output
                while (reader.readLine() != null) {
                }
            } catch (IOException e) {
                // Stream closed; nothing more to read
            }
        }
    }

    final class ProcessWaiter extends Thread {
        ProcessWaiter() {
        }

        @Override
        public final void run() {
            // An interrupt is logged and the wait restarted, so the thread exits only after the
            // process has ended.
            for (;;) {
                try {
                    process.waitFor();
                    return;
                } catch (InterruptedException e) {
                    log.warn("Unexpected interrupt when waiting for rs to terminate");
                }
            }
        }
    }

    private static final Logger log = Loggers.getLogger(Resampler.class);

    /**
     * Set on every install call, including one that fails.
     */
    static File engineFile;
    private static boolean installed;

    public static boolean install(Context ctx) {
        final File targetFile = new File(ctx.getFilesDir(), "rs");
        engineFile = targetFile;
        // The old copy is removed first; if that fails, the error is logged and the copy is still
        // tried.
        if (targetFile.exists() && !targetFile.delete())
            log.error("Unable to delete {}", targetFile);
        try {
            InputStream in = AssetExtractor.INSTANCE.openNativeAsset(ctx, "rs");
            try {
                FileUtils.copyInputStreamToFile(in, targetFile);
            } finally {
                IOUtils.closeQuietly(in);
            }
            // An IOException from opening or copying leaves installed as it was, so an earlier
            // success still stands.
            targetFile.setExecutable(true);
            installed = true;
        } catch (IOException e) {
            log.error("Unable to install rs engine", e);
        }

        return installed;
    }

    final AudioFormat input;
    final AudioFormat output;

    volatile Process process;
    volatile OutputStream stdin;
    volatile InputStream stdout;

    InputStream stderr;

    public Resampler(AudioFormat input, AudioFormat output) {
        // Construction is refused until some install call has succeeded.
        if (!installed)
            throw new IllegalStateException("Rs not installed when constructing Resampler");
        this.input = input;
        this.output = output;
    }
}
