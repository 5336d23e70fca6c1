/*
 * Each case feeds one header string to AudioStreamSource as US-ASCII bytes and compares the
 * AudioFormat it reads. The defaults seen here are 44100 Hz, 2 channels and 16 bits.
 */
package com.brilarix.airtunes;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The capture stream's header: three decimal fields, each falling back to its default when it is
 * unreadable or not an allowed value.
 */
public class AudioStreamSourceTest {
    private static AudioFormat formatOf(String header) throws Exception {
        return new AudioStreamSource(new ByteArrayInputStream(header.getBytes(StandardCharsets.US_ASCII))).getFormat();
    }

    @Test
    public void headerFieldsFallBackToTheirDefaults() throws Exception {
        // The first header is taken as written: 48000 Hz, 2 channels, 8 bits. In the second, the
        // space padding leaves the rate unreadable, so it falls back to 44100. The third holds
        // values that are not allowed, such as a 12345 Hz rate, so all three defaults come back.
        assertEquals(new AudioFormat(48000, 2, 8), formatOf("0004800000020001"));
        assertEquals(new AudioFormat(44100, 2, 16), formatOf("   48000   20002"));
        assertEquals(new AudioFormat(44100, 2, 16), formatOf("0001234500060003"));
    }
}
