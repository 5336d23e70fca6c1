/*
 * Stores a text preference as a float: the text the user enters is parsed and saved as a float,
 * and reading turns the stored float back into text.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text preference whose value is stored as a float, as OptionsActivity reads the delay keys.
 */
public final class FloatPreference extends EditTextPreference {
    public FloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The default text is parsed as the float fallback, and null falls back to 1.0f; a stored
        // 2.5f comes back as "2.5", and an entry of "3" shows as "3.0".
        return String.valueOf(getPersistedFloat(defaultReturnValue == null ? 1.0f : Float.parseFloat(defaultReturnValue)));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            // Text that doesn't parse, such as "abc", is not saved, and false reports that nothing
            // was persisted.
            return persistFloat(Float.parseFloat(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
