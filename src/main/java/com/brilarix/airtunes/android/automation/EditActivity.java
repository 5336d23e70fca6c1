/*
 * Lets the user set up one automation task and returns it to the host app as a result bundle.
 * onCreate makes the task spinner show only the views that task uses, clamps the volume-adjust
 * field when it loses focus, and fills every field from an incoming bundle that TaskBundles
 * accepts. Unless canceled, finish does the reverse: it reads every field and, when the task needs
 * no speaker or a speaker name is given, sets RESULT_OK with the settings bundle and a
 * length-limited blurb. Both directions use the same bundle keys, so they must stay in step.
 */
package com.brilarix.airtunes.android.automation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.MapBuilder;
import com.brilarix.airtunes.android.R;
import com.brilarix.airtunes.android.StreamType;

import java.util.Map;

import org.slf4j.Logger;

/**
 * <p>Allows the user to edit this plug-in.</p>
 *
 */
public final class EditActivity extends PluginActivity {

  private final Logger log = Loggers.getLogger(getClass());

  /**
   * Every view that some task can show. onItemSelected hides all of these before showing the
   * selected task's list, so an id used in taskViews but missing here would stay visible after
   * switching tasks.
   */
  private final int[] speakerViews = new int[] {
          R.id.task_speaker_type,
          R.id.task_speaker,
          R.id.task_speaker_pwd,
          R.id.task_speaker_volume_layout,
          R.id.task_master_volume_layout,
          R.id.task_speaker_volume_adjust_layout
  };

  /**
   * Views each task needs. Every task the spinner can select needs an entry here, because
   * onItemSelected loops over the result of get. An empty array, as for DISCONNECT_ALL_SPEAKERS,
   * leaves every speaker view hidden.
   */
  private final Map<AutomationTask, int[]> taskViews = MapBuilder.<AutomationTask, int[]>mapOf(
          AutomationTask.CONNECT_SPEAKER, new int[] {                      // Connect Speaker
                  R.id.task_speaker_type,
                  R.id.task_speaker,
                  R.id.task_speaker_pwd,
                  R.id.task_speaker_volume_layout
          },
          AutomationTask.DISCONNECT_SPEAKER, new int[] {                   // Disconnect Speaker
                  R.id.task_speaker_type,
                  R.id.task_speaker
          },
          AutomationTask.DISCONNECT_ALL_SPEAKERS, new int[] {},            // Disconnect All Speakers
          AutomationTask.SET_SPEAKER_VOLUME, new int[] {                   // Set Speaker Volume
                  R.id.task_speaker_type,
                  R.id.task_speaker,
                  R.id.task_speaker_volume_layout
          },
          AutomationTask.ADJUST_SPEAKER_VOLUME, new int[] {                // Adjust Speaker Volume
                  R.id.task_speaker_type,
                  R.id.task_speaker,
                  R.id.task_speaker_volume_adjust_layout
          },
          AutomationTask.SET_MASTER_VOLUME, new int[] {                    // Set Master Volume
                  R.id.task_master_volume_layout
          }
  );

  /**
   * Rewrites the field as an integer in -100..100, and empty text or text that isn't an integer,
   * such as a lone sign, becomes 0. For example, 250 becomes 100 and -130 becomes -100.
   */
  private static void clampVolume(View v) {
    EditText et = (EditText) v;
    String current = et.getText().toString();
    int i;
    if (current == null || current.length() <= 0) i = 0;
    else {
      // Integer.valueOf rejects text such as 12a and values beyond the int range such as
      // 99999999999, so those become 0 rather than 100.
      try {
        i = Integer.valueOf(current);
      } catch (NumberFormatException e) {
        i = 0;
      }
      i = Math.max(Math.min(i, 100), -100);
    }
    final String limitedValue = String.valueOf(i);
    // Written back even when unchanged, so the field always holds text that Integer.valueOf
    // accepts.
    et.setText(limitedValue);
  }

  @Override
  public void finish() {
    // A canceled edit leaves without setting any result.
    if (canceled) {
      super.finish();
      return;
    }
    // Clamp the volume adjustment value before reading it.
    clampVolume(findViewById(R.id.task_speaker_volume_adjust));
    TaskSpinner taskSpinner = (TaskSpinner) findViewById(R.id.task_type);
    AutomationTask task = taskSpinner.getSelectedTask();
    SpeakerTypeSpinner speakerTypeSpinner = (SpeakerTypeSpinner) findViewById(R.id.task_speaker_type);
    StreamType type = speakerTypeSpinner.getSelectedSpeakerType();
    EditText et = (EditText) findViewById(R.id.task_speaker);
    String speaker = et.getText().toString();
    et = (EditText) findViewById(R.id.task_speaker_pwd);
    String speakerPwd = et.getText().toString();
    SeekBar sb = (SeekBar) findViewById(R.id.task_speaker_volume);
    // Progress is scaled by 0.01, so 75 is stored as 0.75. onCreate multiplies by 100 to restore
    // it.
    double speakerVol = sb.getProgress() * 0.01d;
    sb = (SeekBar) findViewById(R.id.task_master_volume);
    double masterVol = sb.getProgress() * 0.01d;
    et = (EditText) findViewById(R.id.task_speaker_volume_adjust);
    // The field holds an integer in -100..100 here, because clampVolume has just rewritten it.
    int rawSpeakerVolAdj = Integer.valueOf(et.getText().toString());
    // Only these two tasks work without a speaker name, and for the others an empty name sets no
    // result. Every field is stored whatever the task, including fields hidden for it.
    if (task == AutomationTask.DISCONNECT_ALL_SPEAKERS || task == AutomationTask.SET_MASTER_VOLUME || speaker.length() > 0) {
      getApplicationContext();
      // Construct the task bundle from the UI fields.
      Bundle b = new Bundle();
      // Task and speaker type are stored by enum name and restored with valueOf, so renaming a
      // constant stops stored bundles from restoring.
      b.putString("com.brilarix.airtunes.android.TASK", task.name());
      b.putString("com.brilarix.airtunes.android.SPEAKER_TYPE", type.name());
      b.putString("com.brilarix.airtunes.android.SPEAKER_NAME", speaker);
      b.putString("com.brilarix.airtunes.android.SPEAKER_PWD", speakerPwd);
      b.putDouble("com.brilarix.airtunes.android.SPEAKER_VOL", speakerVol);
      b.putDouble("com.brilarix.airtunes.android.MASTER_VOL", masterVol);
      b.putInt("com.brilarix.airtunes.android.SPEAKER_VOL_ADJ", rawSpeakerVolAdj);
      // Set the task bundle.
      Intent result = new Intent();
      result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", b);
      // Set the blurb.
      String blurb;
      // The blurb is the task's string with {spkr} replaced by the speaker name, then cut to the
      // host's limit. With a limit of 60, an 80-character blurb keeps its first 60 characters.
      int maxLength = getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
      blurb = getString(task.blurbRes);
      blurb = blurb.replace("{spkr}", speaker);
      result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb.length() > maxLength ? blurb.substring(0, maxLength) : blurb);
      setResult(RESULT_OK, result);
    }
    super.finish();
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.automation_plugin);
    TaskSpinner taskSpinner = (TaskSpinner) findViewById(R.id.task_type);
    taskSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AutomationTask task = ((TaskSpinner) parent).getSelectedTask();
                // Hiding everything first, then showing the task's list, keeps views of the
                // previous task from staying visible.
                for (int i : speakerViews) findViewById(i).setVisibility(View.GONE);
                for (int i : taskViews.get(task)) findViewById(i).setVisibility(View.VISIBLE);
              }
              @Override
              public void onNothingSelected(AdapterView<?> parent) {
                // Ignore.
              }
            }
    );
    EditText v = (EditText) findViewById(R.id.task_speaker_volume_adjust);
    // finish clamps the field again, because focus may never leave it.
    v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focused) {
        // Clamp the volume adjustment value when focus is lost.
        if (!focused) {
          clampVolume(view);
        }
      }
    });
    IntentChecker.checkIntent(getIntent());
    Bundle localeExtraBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    IntentChecker.checkBundle(localeExtraBundle);
    // Fields are filled only from a bundle TaskBundles accepts. Otherwise the layout defaults
    // stay.
    if (TaskBundles.isValidBundle(localeExtraBundle)) {
      taskSpinner.setSelectedTask(AutomationTask.valueOf(localeExtraBundle.getString("com.brilarix.airtunes.android.TASK")));
      // A bundle without a speaker type falls back to AIRPLAY.
      String speakerTypeName = localeExtraBundle.getString("com.brilarix.airtunes.android.SPEAKER_TYPE", StreamType.AIRPLAY.name());
      SpeakerTypeSpinner speakerTypeSpinner = (SpeakerTypeSpinner) findViewById(R.id.task_speaker_type);
      speakerTypeSpinner.setSelectedSpeakerType(StreamType.valueOf(speakerTypeName));
      String speaker = localeExtraBundle.getString("com.brilarix.airtunes.android.SPEAKER_NAME");
      EditText et = (EditText) findViewById(R.id.task_speaker);
      et.setText(speaker);
      String speakerPwd = localeExtraBundle.getString("com.brilarix.airtunes.android.SPEAKER_PWD");
      et = (EditText) findViewById(R.id.task_speaker_pwd);
      et.setText(speakerPwd);
      double speakerVol = localeExtraBundle.getDouble("com.brilarix.airtunes.android.SPEAKER_VOL");
      SeekBar sb = (SeekBar) findViewById(R.id.task_speaker_volume);
      // Rounding before the cast matters: 0.29 * 100 is 28.999999999999996 as a double, which a
      // plain cast would turn into 28 instead of 29.
      sb.setProgress((int) Math.round(speakerVol * 100));
      double masterVol = localeExtraBundle.getDouble("com.brilarix.airtunes.android.MASTER_VOL");
      sb = (SeekBar) findViewById(R.id.task_master_volume);
      sb.setProgress((int) Math.round(masterVol * 100));
      // Defaults to 0 when the bundle has no adjustment value.
      int rawSpeakerVolAdj = localeExtraBundle.getInt("com.brilarix.airtunes.android.SPEAKER_VOL_ADJ", 0);
      et = (EditText) findViewById(R.id.task_speaker_volume_adjust);
      et.setText(String.valueOf(rawSpeakerVolAdj));
    }
  }

}
