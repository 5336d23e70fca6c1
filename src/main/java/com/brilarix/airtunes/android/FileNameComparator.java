/*
 * Orders files by name in plain string order, which the cache cleanup relies on to decide which
 * files to keep.
 */
package com.brilarix.airtunes.android;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {
    final FileCache cache;

    FileNameComparator(FileCache fileCache) {
        this.cache = fileCache;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return ((File) o1).getName().compareTo(((File) o2).getName());
    }
}
