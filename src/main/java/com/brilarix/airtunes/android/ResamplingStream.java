/*
 * Converts an AudioSource to the target format by piping it through an external resampler process.
 * The first read launches the engine with the sample rates, bit depths and channel count of the
 * source and target formats. It then starts a feeder thread that copies source bytes into the
 * engine's stdin while read pulls converted bytes from its stdout. When the feeder stops, it
 * clears running and destroys the process, and the next read launches a new engine. If a launch
 * fails, reads and the reported format pass straight through to the source.
 */
package com.brilarix.airtunes.android;

import com.brilarix.airtunes.AudioFormat;
import com.brilarix.airtunes.AudioSource;
import com.brilarix.airtunes.Loggers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.acra.ACRA;

public final class ResamplingStream implements AudioSource {
	/**
	 * Runs until the source ends, times out or fails; however it stops, it clears running and
	 * destroys the process, which ends the engine output that readFully is reading.
	 */
	private final class EngineFeeder extends Thread {
		private final int readSize;
		volatile boolean timedOut;

		public EngineFeeder(int readSize) {
            this.readSize = readSize;
		}

		@Override
		public final void run() {
            byte[] buffer = new byte[2048];
			try {
                while (true) {
                	int read = source.read(buffer, readSize);
                    if (read == -1) { break; }
                    engine.stdin.write(buffer, 0, read);
                }
			} catch (TimeoutException e) {
                // Read by readFully on the caller's thread, which turns it into a
                // TimeoutException.
                timedOut = true;
			} catch (Exception e) {
			    log.error("Unexpected error feeding rs engine", e);
			}
			running = false;
			engine.process.destroy();
		}
	}

	final org.slf4j.Logger log;
	private final AudioFormat settings;
	final AudioSource source;

	Resampler engine;
	private boolean needsStart;
	private boolean started;
	private EngineFeeder feeder;
	volatile boolean running;

	public ResamplingStream(AudioSource source, AudioFormat settings) {
        log = Loggers.getLogger(getClass());
        engine = null;
		needsStart = true;
		started = false;
	    running = false;
        this.settings = settings;
        this.source = source;
	}

	/**
	 * Fills the whole buffer from engine stdout or returns -1. With a 4096-byte buffer and an
	 * engine that closes after 3000 bytes, those 3000 bytes are dropped and -1 is returned. A
	 * feeder timeout takes precedence over both results.
	 */
	private int readFully(byte[] buffer) throws TimeoutException {
        int offset = 0;
		try {
            while (offset < buffer.length) {
            	int read = engine.stdout.read(buffer, offset, buffer.length - offset);
                if (read == -1) { break; }
                offset += read;
            }
		} catch (IOException e) {
			// a broken engine stream ends the read like end of data
		}

        if (feeder.timedOut) { throw new TimeoutException(); }
        if (offset < buffer.length) { return -1; }
        return offset;
	}

    @Override
    public final int available() {
        return source.available();
    }

    @Override
    public final int read(byte[] buffer, int readSize) throws TimeoutException {
        // True on the first call, or after a started engine's feeder has stopped.
        if (needsStart || (started && !running)) {
            needsStart = false;
            try {
                engine = new Resampler(source.getFormat(), settings);
                List<String> command = new ArrayList<String>();
                command.add(Resampler.engineFile.getAbsolutePath());
                command.add("--srate");
                command.add(String.valueOf(engine.input.sampleRate));
                command.add("--drate");
                command.add(String.valueOf(engine.output.sampleRate));
                command.add("--sbits");
                command.add(String.valueOf(engine.input.bitsPerSample));
                command.add("--dbits");
                command.add(String.valueOf(engine.output.bitsPerSample));
                command.add("--chs");
                command.add(String.valueOf(engine.input.channels));
                command.add("--quiet");
                engine.process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
                engine.stdin = engine.process.getOutputStream();
                engine.stdout = engine.process.getInputStream();
                engine.stderr = engine.process.getErrorStream();
                engine.new OutputReader().start();
                engine.new ProcessWaiter().start();

                // The readSize of the call that launches the engine fixes the feeder's chunk size
                // for that engine's life.
                feeder = new EngineFeeder(readSize);
                feeder.start();
                started = true;
                running = true;
            } catch (Exception e) {
                started = false;
                log.error("Unable to start rs engine.", e);
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
        return started ? readFully(buffer) : source.read(buffer, readSize);
    }

    @Override
    public final AudioFormat getFormat() {
        // Matches what read delivers: converted data only once an engine has started.
        return started ? settings : source.getFormat();
    }
}
