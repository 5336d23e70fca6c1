package com.brilarix.airtunes.android.automation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code Spinner} that can display {@link AutomationTask}.
 */
public class TaskSpinner extends Spinner {

    private final Context context;

    /**
     * Standard View constructor. This constructor will be called when the class is "inflated" from XML.
     */
    public TaskSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setAdapter(getTaskAdapter());
    }


    /**
     * Options are added in enum declaration order, so a list position equals the ordinal.
     * getSelectedTask and setSelectedTask depend on this.
     */
    private SpinnerAdapter getTaskAdapter() {
        /*
         * Create an array of string values as the spinner's options.
         */
        List<String> spinnerArray = new ArrayList<String>(AutomationTask.values().length);
        for (AutomationTask task : AutomationTask.values()) {
            spinnerArray.add(context.getString(task.titleRes));
        }

        /*
         * Create the adapter. This serves the strings from the array above to the UI.
         */
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, spinnerArray);
    }

    public AutomationTask getSelectedTask() {

        // With no selection the position is -1, and this array lookup throws.
        return AutomationTask.values()[this.getSelectedItemPosition()];
    }

    public void setSelectedTask(AutomationTask task) {
        this.setSelection(task.ordinal());
    }
}
