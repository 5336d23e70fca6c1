/*
 * Single callback invoked when some operation completes.
 */
package com.brilarix.airtunes.android;

public interface CompletionListener {
    void onComplete();
}
