/*
 * Shows a non-cancelable upgrade prompt whose title, message and optional countdown come from the
 * fragment arguments. When delayInSeconds is positive, both buttons start disabled and a
 * background thread counts down once per second, posting title updates to the UI thread. At zero
 * the buttons are enabled again. The positive button calls the hosting activity through
 * UpgradeListener, and the negative button runs onNegative, which the creator must set.
 */
package com.brilarix.airtunes.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class UpgradeDialog extends BaseDialogFragment {
    /**
     * Must be set before the negative button can be pressed, because the click handler runs it
     * without a check.
     */
    Runnable onNegative;
    private AlertDialog dialog;
    private UpgradeListener listener;

    interface UpgradeListener {
        void onConfirm();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement UpgradeListener, or this cast throws
        // ClassCastException.
        this.listener = (UpgradeListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private int getDelaySeconds() {
        return this.getArguments().getInt("delayInSeconds");
    }

    private String buildTitle(final int remainingSeconds) {
        // A title "Upgrade" with 5 seconds left reads "Upgrade (5)"; at 0 the counter is dropped.
        return this.getArguments().getString("title") + ((remainingSeconds > 0) ? (" (" + remainingSeconds + ")") : "");
    }

    /**
     * which is a DialogInterface button constant: -1 is the positive button and -2 the negative
     * one. getButton only returns the buttons after the dialog is shown.
     */
    private void setButtonEnabled(final int which, final boolean enabled) {
        this.dialog.getButton(which).setEnabled(enabled);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.buildTitle(this.getDelaySeconds()));
        builder.setMessage(this.getArguments().getString("message"));
        builder.setPositiveButton(R.string.upgrade_dlg_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                listener.onConfirm();
            }
        });
        builder.setNegativeButton(R.string.upgrade_dlg_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                onNegative.run();
            }
        });
        this.dialog = builder.create();
        if (this.getDelaySeconds() > 0) {
            // The buttons are disabled in the show listener because they do not exist before the
            // dialog is shown.
            this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(final DialogInterface dialog) {
                    UpgradeDialog.this.setButtonEnabled(-1, false);
                    UpgradeDialog.this.setButtonEnabled(-2, false);
                    new CountdownThread().start();
                }
            });
        }
        // Back and outside touches are blocked, so the user must choose one of the buttons.
        this.setCancelable(false);
        return this.dialog;
    }

    private final class CountdownThread extends Thread {
        /**
         * Starts from the configured delay. The field is written only by this thread and read by
         * the posted UI runnables.
         */
        private int remaining = getDelaySeconds();

        @Override
        public void run() {
            // Each pass sleeps one second, decrements the counter and posts an update; while the
            // fragment has no activity the update is skipped but counting continues.
            while (this.remaining > 0) {
                Delay.sleep(1000);
                --this.remaining;
                final Activity current = UpgradeDialog.this.getActivity();
                if (current != null) {
                    current.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UpgradeDialog.this.dialog.setTitle(UpgradeDialog.this.buildTitle(remaining));
                            // The final tick re-enables both buttons, and the title drops its
                            // counter at the same time.
                            if (remaining == 0) {
                                UpgradeDialog.this.setButtonEnabled(-1, true);
                                UpgradeDialog.this.setButtonEnabled(-2, true);
                            }
                        }
                    });
                }
            }
        }
    }
}
