package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The sound the capture stand-ins deliver: the stream header (sample rate, channels and bytes per
 * sample as 8, 4 and 4 ASCII digits), then a 441 Hz sine in 16-bit little-endian stereo at the
 * given sample rate, written in real time.
 */
public final class Tone {
    /** One period of the sine is 100 frames of 4 bytes. */
    public static final int PERIOD_BYTES = 400;
    private static final byte[] PERIOD = new byte[PERIOD_BYTES];

    static {
        for (int frame = 0; frame < 100; frame++) {
            put(PERIOD, frame * 4, frame, 44100);
        }
    }

    /** Writes the stereo frame at the given frame number of the sine at that sample rate. */
    private static void put(byte[] buffer, int offset, long frame, int sampleRate) {
        short sample = (short) Math.round(8000 * Math.sin(2 * Math.PI * (frame * 441 % sampleRate) / sampleRate));
        for (int channel = 0; channel < 2; channel++) {
            buffer[offset + channel * 2] = (byte) sample;
            buffer[offset + channel * 2 + 1] = (byte) (sample >> 8);
        }
    }

    /** The tone from the given byte offset into its period. */
    public static byte at(int offset) {
        return PERIOD[offset % PERIOD_BYTES];
    }

    /** Writes the header, then 100 ms of tone every 100 ms until the stream fails or the thread is interrupted. */
    static void stream(OutputStream out, int sampleRate) throws IOException {
        out.write(String.format("%08d", sampleRate).getBytes(StandardCharsets.US_ASCII));
        out.write("0002".getBytes(StandardCharsets.US_ASCII));
        out.write("0002".getBytes(StandardCharsets.US_ASCII));
        byte[] chunk = new byte[sampleRate / 10 * 4];
        long frame = 0;
        long next = System.currentTimeMillis();
        while (!Thread.currentThread().isInterrupted()) {
            for (int i = 0; i < chunk.length; i += 4) {
                put(chunk, i, frame++, sampleRate);
            }
            out.write(chunk);
            out.flush();
            next += 100;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Whether the PCM holds a whole frame of 1408 bytes of the tone, at any phase.
     */
    public static boolean contains(byte[] pcm) {
        for (int start = 0; start + 1408 <= pcm.length; start += 1408) {
            for (int phase = 0; phase < PERIOD_BYTES; phase += 4) {
                int k = 0;
                while (k < 1408 && pcm[start + k] == at(phase + k)) {
                    k++;
                }
                if (k == 1408) {
                    return true;
                }
            }
        }
        return false;
    }
}
