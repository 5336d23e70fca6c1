/*
 * A java.util.logging handler that writes each record straight to Android's logcat. It maps
 * logging levels to logcat priorities and shortens logger names to fit the tag length limit. flush
 * and close do nothing because nothing is buffered.
 */
package com.brilarix.airtunes.android.dlna;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public final class LogcatHandler extends Handler {

  private static final int MAX_TAG_LENGTH = 23;

  private static final Formatter formatter = new Formatter() {
    @Override
    public String format(LogRecord record) {
      Throwable thrown = record.getThrown();
      if (thrown != null) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        sw.write(record.getMessage());
        sw.write("\n");
        thrown.printStackTrace(pw);
        pw.flush();
        return sw.toString();
      }
      return record.getMessage();
    }
  };

  public LogcatHandler() {
    setFormatter(formatter);
  }

  @Override
  public void publish(LogRecord record) {
    try {
      int level = record.getLevel().intValue();
      int priority;
      // 1000 is SEVERE, 900 WARNING and 800 INFO; CONFIG, FINE and lower all map to DEBUG.
      if (level >= 1000) {
        priority = Log.ERROR;
      } else if (level >= 900) {
        priority = Log.WARN;
      } else if (level >= 800) {
        priority = Log.INFO;
      } else {
        priority = Log.DEBUG;
      }
      String tag = record.getLoggerName();
      if (tag == null) {
        // Records without a logger name are tagged with the literal text "null".
        tag = "null";
      } else {
        int length = tag.length();
        if (length > MAX_TAG_LENGTH) {
          // Always use the rightmost part of the tag.
          int lastDot = tag.lastIndexOf(".");
          // For example, "org.jupnp.registry.RegistryImpl" becomes "RegistryImpl". A
          // dotless name or an overlong last segment keeps its last 23 characters.
          if (length - lastDot - 1 <= MAX_TAG_LENGTH) {
            tag = tag.substring(lastDot + 1);
          } else {
            tag = tag.substring(tag.length() - MAX_TAG_LENGTH);
          }
        }
      }
      Log.println(priority, tag, getFormatter().format(record));
    } catch (RuntimeException e) {
      // Failures during logging are reported under a fixed tag and not passed back to the logging
      // framework.
      Log.e("AndroidHandler", "Error logging message.", e);
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }
}
