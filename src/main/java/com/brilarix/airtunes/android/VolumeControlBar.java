/*
 * A seek bar that saves its position in a private "volumes" preferences file under a key taken
 * from its XML attributes, and restores it when the key is set. Its internal listener forwards
 * every event to any listener the caller sets and writes the value only when a drag ends.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VolumeControlBar extends SeekBar {
    private String key;

    private SharedPreferences prefs;
    private final OnSeekBarChangeListener internalListener = new OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (null != userListener)
                userListener.onProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            if (null != userListener)
                userListener.onStartTrackingTouch(seekBar);
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            // Defer committing to storage until user is finished
            if (null != key)
                prefs.edit().putInt(key, getProgress()).commit();
            if (null != userListener)
                userListener.onStopTrackingTouch(seekBar);
        }
    };
    private OnSeekBarChangeListener userListener;

    public VolumeControlBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = context.getSharedPreferences("volumes", Context.MODE_PRIVATE);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.VolumeControlBar);

        setKey(attributes.getString(0));
        attributes.recycle();

        // Calls super directly because this class's override only stores the user listener, and
        // the internal listener must stay installed.
        super.setOnSeekBarChangeListener(internalListener);
    }

    public void setKey(String key) {
        this.key = key;
        if (!isInEditMode())
            setProgress(prefs.getInt(key, 80));
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.userListener = listener;
    }
}
