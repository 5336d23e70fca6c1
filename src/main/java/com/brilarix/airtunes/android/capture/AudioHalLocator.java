/*
 * Finds the audio hardware module library for a device type in /system/lib/hw. locate lists that
 * directory and keeps the files named prefix.*.so. It then tries the value of each of several
 * hardware properties, in order, as the middle part of those names, and falls back to "default". A
 * name counts as a match only when exactly one file carries it. When nothing matches, it throws an
 * IOException that lists the contents of both the system and the vendor directories.
 */
package com.brilarix.airtunes.android.capture;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.SystemPropertyReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public final class AudioHalLocator
{
    public AudioHalLocator(DeviceType type)
    {
        // PRIMARY gives the prefix "audio.primary" and USB gives "audio.usb".
        this.prefix = "audio." + type.name().toLowerCase();
    }
    
    private final String prefix;
    
    private static final File hwDir = new File("/system/lib/hw");

    public static enum DeviceType
    {
        PRIMARY,
        USB
    }

    private final Logger logger = Loggers.getLogger(getClass());
    
    private final class PrefixFilter implements Filter<File>
    {
        @Override
        public boolean accept(File file)
        {
            final String name = file.getName().toLowerCase();
            // Names are lower-cased before the check, so with prefix "audio.primary" the name
            // "Audio.Primary.X.SO" passes, while "audio.primaryx.so" fails because the dot after
            // the prefix is required.
            return name.startsWith(prefix + ".") && name.endsWith(".so");
        }
    }

    private final class NameFilter implements Filter<File>
    {
        private final String expectedName;
        
        NameFilter(String name)
        {
            this.expectedName = name;
        }
        
        @Override
        public boolean accept(File file)
        {
            String actual = file.getName().toLowerCase();
            // With prefix "audio.usb" and tag "Default", the only name accepted is
            // "audio.usb.default.so".
            String expected = prefix + "." + expectedName.toLowerCase() + ".so";
            return actual.equals(expected);
        }
    }
    
    private File findLibrary(List<File> candidates, String tag)
    {
        List<File> results = filter(candidates, new NameFilter(tag));
        // Zero matches and several matches both give null, so the caller moves on to the next
        // candidate tag.
        return results.size() == 1 ? results.get(0) : null;
    }

    private static List<File> filter(List<File> files, Filter<File> filter)
    {
        List<File> results = new ArrayList<File>();
        for (File file : files)
        {
            if (filter.accept(file))
            {
                results.add(file);
            }
        }
        return results;
    }
    
    private static final File vendorDir = new File("/vendor/lib/hw");

    private static interface Filter<T>
    {
        boolean accept(T t);
    }

    public final File locate() throws IOException
    {
        File[] allFiles = hwDir.listFiles();
        // listFiles gives null for a missing or unreadable directory; an empty list is used
        // instead, so the lookup still falls through to the exception below.
        List<File> devices = allFiles == null ? Collections.<File>emptyList() : filter(Arrays.asList(allFiles), new PrefixFilter());
        if (allFiles == null)
        {
            logger.warn("{} is missing", hwDir);
        }
        // Read a series of properties and try to find the best match filename in the device files
        for (String key : Arrays.asList("ro.hardware", "ro.product.board", "ro.board.platform", "ro.arch"))
        {
            String hardware = SystemPropertyReader.getProperty(key);
            // Absent or empty properties are skipped, and the first property whose value names
            // exactly one library wins.
            if (hardware != null && hardware.length() > 0)
            {
                File result = findLibrary(devices, hardware);
                if (result != null)
                {
                    return result;
                }
            }
        }

        // Use the default
        File result = findLibrary(devices, "default");
        if (result == null)
        {
            throw new IOException(String.format("Unable to find device hw lib in %s=%s. Vendor lib contents=%s", hwDir, Arrays.toString(hwDir.listFiles()), Arrays.toString(vendorDir.listFiles())));
        }
        logger.warn("Found audio device driver {}", result);
        return result;
    }
}
