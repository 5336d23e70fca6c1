/*
 * Lists the label of each StreamType in declaration order. Positions map to constants by ordinal
 * in both directions, so list position i is StreamType.values()[i].
 */
package com.brilarix.airtunes.android.automation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.brilarix.airtunes.android.StreamType;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner that lists the labels of the StreamType values.
 *
 */
public class SpeakerTypeSpinner extends Spinner {

  private final Context context;

  public SpeakerTypeSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Kept for building the adapter, which happens during construction.
    this.context = context;

    setAdapter(getSpeakerTypeAdapter());
  }

  private SpinnerAdapter getSpeakerTypeAdapter() {
    StreamType[] types = StreamType.values();
    List<String> typeLabels = new ArrayList<String>(types.length);

    for (StreamType type : types)
      typeLabels.add(type.label);

    return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, typeLabels);
  }

  public StreamType getSelectedSpeakerType() {
    Object[] types = StreamType.values();
    return (StreamType) types[getSelectedItemPosition()];
  }

  public void setSelectedSpeakerType(StreamType type) {
    // The ordinal is the list position, because the adapter adds labels in values() order.
    setSelection(type.ordinal());
  }

}
