/*
 * Lists the automation actions, each carrying two string resource ids, a title and a blurb.
 * TaskSpinner shows the titles in declaration order and maps its selection position to ordinal, so
 * the order of the constants matters.
 */
package com.brilarix.airtunes.android.automation;

import com.brilarix.airtunes.android.R;

/**
 * Enum of tasks that we want to support via automation
 */
public enum AutomationTask {
    CONNECT_SPEAKER(R.string.task_connect, R.string.task_connect_blurb),
    DISCONNECT_SPEAKER(R.string.task_disconnect, R.string.task_disconnect_blurb),
    DISCONNECT_ALL_SPEAKERS(R.string.task_disconnect_all, R.string.task_disconnect_all_blurb),
    SET_SPEAKER_VOLUME(R.string.task_set_speaker_vol, R.string.task_set_speaker_vol_blurb),
    SET_MASTER_VOLUME(R.string.task_set_master_vol, R.string.task_set_master_vol_blurb),
    ADJUST_SPEAKER_VOLUME(R.string.task_adjust_speaker_vol, R.string.task_adjust_speaker_vol_blurb);

    /**
     * Read by TaskSpinner to fill its options.
     */
    final int titleRes;
    final int blurbRes;

    AutomationTask(int titleRes, int blurbRes) {
        this.titleRes = titleRes;
        this.blurbRes = blurbRes;
    }
}
