package com.brilarix.airtunes.android;

import android.app.DialogFragment;

/**
 * Base of the app's dialogs.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
