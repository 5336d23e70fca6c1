/*
 * Shows a confirm-or-cancel dialog for a speaker password, with the password value filled into the
 * layout's message text. The caller sets password, onConfirm and onCancelAction before showing it.
 */
package com.brilarix.airtunes.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public final class SpeakerPasswordDialog extends DialogFragment {
    View dialogView;
    String password;
    Runnable onConfirm, onCancelAction;

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // Requires onCancelAction to be set; both the negative button and a back press or outside
        // touch end up here.
        onCancelAction.run();
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.speaker_password_dialog, null);
        final TextView hintTextView = (TextView) dialogView.findViewById(R.id.password_msg);
        // The layout's message text acts as a format template, and its placeholder receives the
        // password field.
        hintTextView.setText(String.format(hintTextView.getText().toString(), password));
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.device_pwd));
        builder.setView(dialogView).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                onConfirm.run();
            }
        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int id) {
                // The dialog is cancelled rather than dismissed so that onCancel runs, which gives
                // the negative button and a system cancel the same action.
                getDialog().cancel();
            }
        });

        return builder.create();
    }
}
