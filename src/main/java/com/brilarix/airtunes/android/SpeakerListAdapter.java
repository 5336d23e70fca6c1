/*
 * Adapter for the speaker list that shows each speaker's type icon, name, active checkbox and
 * volume bar. A map from key to Speaker mirrors the adapter's items, so speakers can be added,
 * replaced and removed by key, and the list is re-sorted after every add. Rows are recycled, so
 * each row's current position is stored in its views' tags. The shared listeners use that position
 * to find the Speaker, update its fields and notify the SpeakerListener.
 */
package com.brilarix.airtunes.android;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class SpeakerListAdapter extends ArrayAdapter<Speaker> {
    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private final static class ViewHolder {
        protected ImageView icon;
        protected TextView host;
        protected CheckBox active;
        protected VolumeControlBar volume;
    }

    public interface SpeakerListener {
        public void onVolumeChanged(Speaker speaker);

        public void onActiveChanged(Speaker speaker);
    }

    /**
     * Must stay in step with the adapter's items; addSpeaker, removeSpeaker and clear change both.
     */
    final Map<SpeakerKey, Speaker> speakers;
    /**
     * Tapping the name flips the row's checkbox, which then fires activeChangeListener.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            CheckBox active = (CheckBox) v.getTag(R.id.speaker_active);
            active.setChecked(!active.isChecked());
        }
    };
    private CompoundButton.OnCheckedChangeListener activeChangeListener;
    private SeekBar.OnSeekBarChangeListener volumeListener;
    private final SpeakerListener listener;

    public SpeakerListAdapter(Context context, final SpeakerListener listener) {
        super(context, R.layout.speaker_listitem, new ArrayList<Speaker>());

        this.speakers = new HashMap<SpeakerKey, Speaker>();
        // Acts only when the user lets go of the bar; progress 75 becomes volume 0.75.
        this.volumeListener = new EmptySeekBarListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pos = (Integer) seekBar.getTag();
                final Speaker speaker = SpeakerListAdapter.this.getItem(pos);
                speaker.volume = seekBar.getProgress() / 100.0;
                // Reads the listener field assigned at the end of the constructor; this callback
                // can only run once rows exist.
                SpeakerListAdapter.this.listener.onVolumeChanged(speaker);
            }
        };
        this.activeChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final Speaker speaker = SpeakerListAdapter.this.getItem((Integer) buttonView.getTag());
                speaker.active = isChecked;
                SpeakerListAdapter.this.listener.onActiveChanged(speaker);
            }
        };
        this.listener = listener;
    }

    /**
     * An unknown key is a no-op.
     */
    public synchronized void removeSpeaker(SpeakerKey key) {
    	Speaker remove = speakers.remove(key);
    	if (remove != null) { remove(remove); }
    }

    /**
     * An existing key with a different name is replaced by a new Speaker. With the same name, the
     * existing Speaker is kept and the new type, volume and active values are ignored.
     */
    public synchronized void addSpeaker(StreamType type, String name, SpeakerKey key, double volume,
    		boolean active) {
        if (speakers.containsKey(key) && !speakers.get(key).name.equals(name)) {
            removeSpeaker(key);
        }

        if (!speakers.containsKey(key)) {
            Speaker speaker = new Speaker(type, name, key, volume, active);
            add(speaker);
            speakers.put(key, speaker);
        }
        sort(Speaker.ORDER);
    }

    /**
     * Also clears the key map so the two do not drift apart.
     */
    @Override
    public synchronized void clear() {
        super.clear();
        speakers.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.speaker_listitem, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.speaker_type);

            holder.active = (CheckBox) convertView.findViewById(R.id.speaker_active);

            holder.volume = (VolumeControlBar) convertView.findViewById(R.id.speaker_volume);
            holder.volume.setOnSeekBarChangeListener(this.volumeListener);

            holder.host = (TextView) convertView.findViewById(R.id.speaker_host);
            holder.host.setOnClickListener(this.toggleListener);
            // This keyed tag lets toggleListener find the checkbox; it is separate from the plain
            // tag later set to the position.
            holder.host.setTag(R.id.speaker_active, holder.active);

            convertView.setTag(holder);
            convertView.setTag(R.id.speaker_host, holder.host);
            convertView.setTag(R.id.speaker_active, holder.active);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Speaker speaker = getItem(position);
        int icon;
        // AIRPLAY takes its icon from the theme, DLNA has its own drawable, and every other type
        // shows the cast icon.
        if (speaker.type == StreamType.AIRPLAY) {
            // the AirPlay icon depends on the current theme
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.ic_themed_airplay_speaker, value, true);
            icon = value.resourceId;
        } else {
            icon = speaker.type == StreamType.DLNA ? R.drawable.ic_dlna : R.drawable.ic_cast;
        }
        holder.icon.setImageResource(icon);

        holder.host.setTag(position);
        holder.host.setText(speaker.name);

        holder.active.setTag(position);
        // Detaching the listener stops setChecked on a recycled row from reporting a change the
        // user never made.
        holder.active.setOnCheckedChangeListener(null);
        holder.active.setChecked(speaker.active);
        holder.active.setOnCheckedChangeListener(this.activeChangeListener);

        holder.volume.setTag(position);
        // Truncates, so volume 0.429 shows as progress 42.
        holder.volume.setProgress((int) (speaker.volume * 100));
        return convertView;
    }
}
