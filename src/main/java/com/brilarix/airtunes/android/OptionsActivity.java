/*
 * Hosts the settings screen in a dialog-styled activity and turns each watched preference change
 * into an app-wide broadcast. The fragment listens only between onResume and onPause. For a
 * watched key it reads the value with a type chosen by the key, stores it in the app's preference
 * holder, and broadcasts key and value under an options-changed action. A touch that begins
 * outside the window closes the activity.
 */
package com.brilarix.airtunes.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brilarix.airtunes.Loggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class OptionsActivity extends Activity {
    /**
     * The watched-key list and the typed read in onSharedPreferenceChanged must stay in step: a
     * new key is ignored unless it is added to the list, and it is read as a boolean unless
     * matched to another type.
     */
    public static final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final Logger log = Loggers.getLogger(getClass());

        /**
         * Volatile, and replaced whole rather than edited, so a reader sees either the empty list
         * or the full one.
         */
        private volatile List<String> keys = Collections.emptyList();

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Keys come from string resources, so the comparisons match whatever names those
            // resources define.
            keys =
                    new ArrayList<String>(Arrays.asList(getString(R.string.pref_always_show_service_notif), getString(R.string.pref_mute_notifications),
                            getString(R.string.pref_show_master_volume), getString(R.string.pref_remote_master_vol), getString(R.string.pref_audio_delay_airplay_key), getString(R.string.pref_dlna_run_media_server),
                            getString(R.string.pref_audio_delay_dlna_key), getString(R.string.pref_airplay_enabled_key), getString(R.string.pref_dlna_enabled_key), getString(R.string.pref_dlna_format_key),
                            getString(R.string.pref_cast_enabled_key), getString(R.string.pref_use_android_resampling_key)));

            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public final void onPause() {
            super.onPause();
            // Paired with the registration in onResume, so changes are handled only while the
            // fragment is in the foreground.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            // The super result is discarded and false is returned in every case; the extra work
            // only restyles nested screens.
            super.onPreferenceTreeClick(preferenceScreen, preference);

            if (null != preference && preference instanceof PreferenceScreen) {
                PreferenceScreen ps = (PreferenceScreen) preference;
                if (ps.getDialog() != null) {
                    // A nested PreferenceScreen opens in its own dialog, and the background is set
                    // on that dialog's window decor.
                    View decorRoot = ps.getDialog().getWindow().getDecorView(); // get the root container

                    // Give the nested screen's dialog a copy of the activity's background
                    Drawable oldDraw = getActivity().getWindow().getDecorView().getBackground().getConstantState().newDrawable();
                    // setBackground exists only from API 16; older releases need
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        decorRoot.setBackground(oldDraw);
                    else
                        decorRoot.setBackgroundDrawable(oldDraw);
                }
            }
            return false;
        }

        @Override
        public final void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (!keys.contains(key)) {
                log.info("Ignoring broadcast preference change for key {}", key);
                return;
            }

            // The type is chosen by key. The two delay keys are floats defaulting to 2.0, the
            // format key is a string defaulting to null, and every other watched key is a boolean
            // defaulting to true. Reading a stored value with the wrong getter throws
            // ClassCastException.
            Object value;
            if (key.equals(getString(R.string.pref_audio_delay_airplay_key)) || key.equals(getString(R.string.pref_audio_delay_dlna_key)))
                value = sharedPreferences.getFloat(key, 2.0f);
            else if (key.equals(getString(R.string.pref_dlna_format_key)))
                value = sharedPreferences.getString(key, null);
            else
                value = sharedPreferences.getBoolean(key, true);
            // The holder is updated before the broadcast goes out.
            AppPreferences.INSTANCE.put(key, value);

            Intent intent = new Intent("com.brilarix.airtunes.android.OPTIONS_CHANGED");
            intent.putExtra("key", key);
            // A null format value matches none of the instanceof checks and so reaches the
            // exception.
            if (value instanceof Float)
                intent.putExtra("value", (Float) value);
            else if (value instanceof Boolean)
                intent.putExtra("value", (Boolean) value);
            else if (value instanceof String)
                intent.putExtra("value", (String) value);
            else
                throw new IllegalArgumentException("Unsupported type " + value + " for broadcasting");
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        ThemeUtils.applyDialogTheme(this, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsFragment fragment = new SettingsFragment();
        // Replacing android.R.id.content makes the fragment the whole content view, with no layout
        // file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        // Outside touches are handled by onTouchEvent below instead of by the platform.
        setFinishOnTouchOutside(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Close when a touch starts outside the window bounds
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
            View decor = getWindow().getDecorView();
            // Coordinates are relative to the window, so negative values or values past the decor
            // size mean the touch is outside. The slop margin spares touches just past the edge:
            // with slop 16 and a decor 600 wide, x = -10 keeps the window open and x = 620 closes
            // it.
            if ((x < -slop) || (y < -slop) || (x > (decor.getWidth() + slop)) || (y > (decor.getHeight() + slop))) {
                finish();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }
}
