/*
 * Maps each local socket name to a path in one temporary folder, created on the first call and
 * marked for deletion at exit, so that the server and client shadows meet at the same file.
 */
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the local sockets of this run live: Android names them in an abstract namespace, the host
 * gets one Unix socket file per name in a folder of its own.
 */
final class LocalSockets {
    private static Path folder;

    static synchronized Path path(String name) {
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("localsockets");
                folder.toFile().deleteOnExit();
            }
            return folder.resolve(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
