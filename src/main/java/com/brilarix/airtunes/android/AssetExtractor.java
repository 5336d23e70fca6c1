package com.brilarix.airtunes.android;

import android.content.Context;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public enum AssetExtractor {
    INSTANCE;

    /**
     * Opens the asset built for the device: "<abi>/<name>" for the first supported ABI that has
     * one.
     */
    public InputStream openNativeAsset(Context context, String name) throws IOException {
        for (String abi : Build.SUPPORTED_ABIS) {
            try {
                return context.getAssets().open(abi + "/" + name);
            } catch (FileNotFoundException e) {
                // Try the next ABI
            }
        }
        throw new FileNotFoundException("No native asset " + name + " for " + Arrays.toString(Build.SUPPORTED_ABIS));
    }
}
