/*
 * Stores the chosen light or dark theme in a private preferences file and maps it, with a dialog
 * flag, to a style resource. Activities apply the style to their Theme, and switchTheme saves a
 * new choice and restarts the activity so it takes effect. sizeWindow sizes an activity as a
 * dimmed floating window.
 */
package com.brilarix.airtunes.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public final class ThemeUtils {
    private static final ThemeMode defaultTheme = ThemeMode.DARK;

    public enum ThemeMode {
        LIGHT,
        DARK
    }

    /**
     * Any mode other than DARK falls through to the light styles.
     */
    private static int resolveThemeResId(final ThemeMode theme, final boolean modal) {
        switch (theme) {
            case DARK:  return modal ? R.style.DarkThemeDialog : R.style.DarkTheme;
            default:    return modal ? R.style.LightThemeDialog : R.style.LightTheme;
        }
    }

    public static ThemeMode getCurrentTheme(final Context context) {
        // Defaults to DARK when nothing is stored; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return ThemeMode.valueOf(context.getSharedPreferences("theme", Context.MODE_PRIVATE).getString("active_theme", defaultTheme.name()));
    }

    public static void sizeWindow(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point p = new Point();
        display.getSize(p);
        final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        int w, h;
        // Rotation values 1 and 3 are the 90 and 270 degree rotations, so height drives the size
        // in landscape. On a 1080x1920 portrait screen w is 918 and h is 91*15, which is 1365; in
        // landscape 1920x1080 the values swap roles.
        if (display.getRotation() == 1 || display.getRotation() == 3) {
            h = (int)(p.y * 0.85);
            w = (h / 10) * 15;
        } else {
            w = (int)(p.x * 0.85);
            h = (w / 10) * 15;
        }
        // The 1.5 ratio can exceed the screen on wide displays, so each side is clamped to the
        // display size.
        if (w > p.x) {
            w = p.x;
        }
        if (h > p.y) {
            h = p.y;
        }
        params.width = w;
        params.height = h;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        activity.getWindow().setAttributes(params);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Android accepts window features only before content is set, so this must be called
        // before setContentView.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    }

    public static void switchTheme(final Activity activity, final ThemeMode theme) {
        // commit writes synchronously, so the restarted activity reads the new theme when it
        // starts.
        activity.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putString("active_theme", theme.name()).commit();
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static void applyTheme(final Context context, final Resources.Theme theme) {
        theme.applyStyle(resolveThemeResId(getCurrentTheme(context), false), true);
    }

    public static int getThemeResId(final Context context) {
        return resolveThemeResId(getCurrentTheme(context), false);
    }

    public static void applyDialogTheme(final Context context, final Resources.Theme theme) {
        theme.applyStyle(resolveThemeResId(getCurrentTheme(context), true), true);
    }
}
