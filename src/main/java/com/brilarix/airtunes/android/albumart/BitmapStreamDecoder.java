/*
 * Default BitmapDecoder, handing the stream to BitmapFactory.decodeStream, which returns null for
 * data it cannot decode.
 */
package com.brilarix.airtunes.android.albumart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

final class BitmapStreamDecoder implements BitmapDecoder {

    @Override
    public Bitmap decode(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }

}
