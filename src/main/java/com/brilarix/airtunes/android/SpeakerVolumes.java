package com.brilarix.airtunes.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

import org.a.a.b.d;

/**
 * Map from speaker to its volume level.
 */
public class SpeakerVolumes extends ConcurrentHashMap<SpeakerKey, Double> {
    public static SpeakerVolumes load(final File mruVolumesFile) {
        FileReader reader = null;
        try {
            reader = new FileReader(mruVolumesFile);
            final a.j deserializer = new a.j();
            final a.p keyFactory = new a.p() {
                @Override
                public Object a(final a.o binder, final Object value, final Type type, final Class targetClass) {
                    // Keys without a stream type prefix are read as AirPlay keys.
                    String key = (String) value;
                    if (!key.startsWith(StreamType.AIRPLAY.name()) && !key.startsWith(StreamType.DLNA.name())) {
                        key = StreamType.AIRPLAY.name() + "-" + key;
                    }
                    return SpeakerKey.parse(key);
                }
            };
            deserializer.a.put(a.r.b("keys"), keyFactory);
            final a.b.a_2 rootFactory = new a.b.a_2(SpeakerVolumes.class);
            deserializer.a.put(a.r.b(null), new a.a.h(rootFactory));
            return (SpeakerVolumes) deserializer.a().a(new a.m(reader).a(), (Type) null);
        }
        catch (FileNotFoundException e) { return new SpeakerVolumes(); }
        finally { d.a(reader); }
    }
}
