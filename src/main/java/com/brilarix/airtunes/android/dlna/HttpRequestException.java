/*
 * Checked exception the accept loop throws for malformed or unsupported requests, answered with
 * 400.
 */
package com.brilarix.airtunes.android.dlna;

public final class HttpRequestException extends Exception {
   public HttpRequestException() {
   }

   public HttpRequestException(String msg) {
      super(msg);
   }
}
