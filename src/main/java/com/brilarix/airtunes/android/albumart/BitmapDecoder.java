/*
 * Turns an image input stream into a Bitmap; OnlineArtSource decodes its downloads through it.
 */
package com.brilarix.airtunes.android.albumart;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface BitmapDecoder {

    Bitmap decode(InputStream in);

}
