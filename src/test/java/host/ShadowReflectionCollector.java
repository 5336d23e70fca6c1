/*
 * Replaces ReflectionCollector.collectConstants with a version that skips instance fields. It
 * writes one line per public static field, as "prefix.NAME=value" when a prefix is given and
 * "NAME=value" otherwise.
 */
package host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ACRA collects a class's constants (Build's, for each report) by reading every public field as
 * static. Robolectric gives each class it instruments a public instance field that a device's
 * classes lack, and reading it ends the report's data collection before the custom data. This
 * reads the static fields alone, as a device has them, in the same "NAME=value" lines.
 */
@Implements(className = "org.acra.collector.ReflectionCollector", isInAndroidSdk = false)
public class ShadowReflectionCollector {
    @Implementation
    protected static String collectConstants(Class<?> someClass, String prefix) {
        StringBuilder result = new StringBuilder();
        for (Field field : someClass.getFields()) {
            // Only static fields are read, because field.get(null) on an instance field throws.
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (prefix != null && prefix.length() > 0) {
                result.append(prefix).append('.');
            }
            result.append(field.getName()).append('=');
            try {
                Object value = field.get(null);
                // Null and inaccessible values print as N/A, and object arrays print their
                // elements, for example [a, b], rather than the array's identity.
                result.append(value == null ? "N/A" : value instanceof Object[] ? Arrays.toString((Object[]) value) : value.toString());
            } catch (IllegalAccessException e) {
                result.append("N/A");
            }
            result.append('\n');
        }
        return result.toString();
    }
}
