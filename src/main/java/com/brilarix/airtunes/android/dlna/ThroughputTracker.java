/*
 * Holds a label, a start time in whole epoch seconds and a zero count; HttpAudioServer creates one
 * for reads and one per pump task for writes.
 */
package com.brilarix.airtunes.android.dlna;

import com.brilarix.airtunes.Loggers;

import org.slf4j.Logger;

public final class ThroughputTracker {
   private final Logger log = Loggers.getLogger(this.getClass());
   private long startSeconds = System.currentTimeMillis() / 1000L;
   private int count = 0;
   private final String name;

   ThroughputTracker(String token) {
      this.name = token;
   }
}
