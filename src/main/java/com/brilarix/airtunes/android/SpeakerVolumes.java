/*
 * Reads a JSON file into a concurrent map from speaker key to volume, using a custom factory to
 * turn each JSON key string into a SpeakerKey.
 */
package com.brilarix.airtunes.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

import flexjson.JSONDeserializer;
import flexjson.ObjectBinder;
import flexjson.ObjectFactory;

import org.apache.commons.io.IOUtils;

/**
 * Map from speaker to its volume level.
 */
public class SpeakerVolumes extends ConcurrentHashMap<SpeakerKey, Double> {
    public static SpeakerVolumes load(final File mruVolumesFile) {
        FileReader reader = null;
        try {
            reader = new FileReader(mruVolumesFile);
            final JSONDeserializer<SpeakerVolumes> deserializer = new JSONDeserializer<SpeakerVolumes>();
            final ObjectFactory keyFactory = new ObjectFactory() {
                @Override
                public Object instantiate(final ObjectBinder binder, final Object value, final Type type, final Class targetClass) {
                    // Keys without a stream type prefix are read as AirPlay keys.
                    String key = (String) value;
                    // A key such as "Kitchen" becomes "AIRPLAY-Kitchen". A key starting with DLNA
                    // is kept as is, and so is one starting with AIRPLAY_IP_PORT, because it
                    // shares the AIRPLAY prefix.
                    if (!key.startsWith(StreamType.AIRPLAY.name()) && !key.startsWith(StreamType.DLNA.name())) {
                        key = StreamType.AIRPLAY.name() + "-" + key;
                    }
                    return SpeakerKey.parse(key);
                }
            };
            // The "keys" path routes every map key through the factory, and the null path binds
            // the root object as SpeakerVolumes.
            return deserializer.use("keys", keyFactory).use(null, SpeakerVolumes.class).deserialize(reader);
        }
        catch (FileNotFoundException e) { return new SpeakerVolumes(); }
        finally { IOUtils.closeQuietly(reader); }
    }
}
