/*
 * Keeps the most recent 1000 command log lines in memory and drops the oldest first; all access is
 * synchronized and getLines returns a copy.
 */
package com.brilarix.airtunes.android;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public enum CommandLog {
    INSTANCE;

    private static final int MAX_ENTRIES = 1000;
    private final LinkedList<String> lines;

    private CommandLog() {
        lines = new LinkedList<String>();
    }

    public synchronized List<String> getLines() {
        return new ArrayList<String>(lines);
    }

    public synchronized void add(String line) {
        if (lines.size() == MAX_ENTRIES) {
            lines.removeFirst();
        }
        lines.add(line);
    }
}
