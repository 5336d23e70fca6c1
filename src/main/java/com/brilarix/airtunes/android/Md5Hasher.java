/*
 * Computes MD5 digests as 32-character lowercase hex for a file, a string or any stream. The file
 * and string forms feed the stream form, which reads to the end and always closes the stream.
 */
package com.brilarix.airtunes.android;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    private static final Logger logger = Loggers.getLogger(Md5Hasher.class);

    public static String computeMd5(File file) throws IOException {
        return computeMd5(new FileInputStream(file));
    }

    /**
     * The MD5 hex of the text's UTF-8 bytes.
     */
    public static String computeMd5(String text) {
        try {
            // ByteArrayInputStream does not throw on read, so an IOException here is unexpected
            // and is rethrown unchecked.
            return computeMd5(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the stream in every case, including on error, so callers must not reuse it
     * afterwards.
     */
    public static String computeMd5(InputStream stream) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 digest is unavailable in JVM");
        }
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                int read = stream.read(buffer);
                if (read <= 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
            // BigInteger drops leading zero digits, so the result is left-padded back to 32: a
            // digest starting with byte 0x0a prints as 31 characters beginning with "a", and the
            // padding restores the leading "0".
            return String.format("%32s", new BigInteger(1, digest.digest()).toString(16)).replace(' ', '0');
        } finally {
            // A failing close is only logged, so it cannot hide the digest or an earlier
            // exception.
            try {
                stream.close();
            } catch (IOException e) {
                logger.error("Exception on closing MD5 input stream", e);
            }
        }
    }
}
