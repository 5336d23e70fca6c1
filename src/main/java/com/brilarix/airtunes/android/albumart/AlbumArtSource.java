/*
 * One lookup step that returns a bitmap for an artist and album, or null.
 */
package com.brilarix.airtunes.android.albumart;

import android.graphics.Bitmap;

public interface AlbumArtSource {

    Bitmap loadArt(String artist, String album);

}
