/*
 * Runs one automation action for each incoming intent on the service's worker thread.
 * onHandleIntent reads the action name and its parameters from the plug-in bundle, builds the
 * matching Task subclass and runs it directly. Each Task opens its own AllStreamClient, executes,
 * and disconnects it in a finally block; failures are logged and shown as a toast.
 * Speaker-specific tasks resolve their target through findSpeakerForTask, which may restart
 * discovery and wait for the speaker. Toasts go through a Handler created at construction time,
 * because task code runs on the worker thread.
 */
package com.brilarix.airtunes.android.automation;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.android.AllStreamClient;
import com.brilarix.airtunes.android.AllStreamClient.SyncResultCallback;
import com.brilarix.airtunes.android.AuthResult;
import com.brilarix.airtunes.android.Delay;
import com.brilarix.airtunes.android.SpeakerKey;
import com.brilarix.airtunes.android.SpeakerState;
import com.brilarix.airtunes.android.StreamType;

import java.net.InetSocketAddress;

import org.slf4j.Logger;

/**
 * Intent service that runs the automation task described by a Locale plug-in bundle.
 */
public class TaskExecutionService extends IntentService
{

    public TaskExecutionService()
    {
        // IntentService takes a name for its worker thread, and the simple class name is used
        // here.
        super(TaskExecutionService.class.getSimpleName());
    }

    private final Logger log = Loggers.getLogger(getClass());
    /**
     * Created when the service is constructed, so it is bound to that thread's looper; showToast
     * posts through it instead of showing toasts from the worker thread.
     */
    private final Handler handler = new Handler();

    /**
     * Returns the first speaker whose type matches exactly and whose name matches ignoring case,
     * or null when none does; for example 'Kitchen' matches a speaker named 'KITCHEN'. It only
     * reads the client's current list and never starts discovery.
     */
    private static SpeakerState findSpeaker(AllStreamClient allStreamClient, StreamType speakerType, String speakerName)
    {
        SpeakerState speaker = null;
        for (SpeakerState sd : allStreamClient.getSpeakers())
        {
            if (sd.getType() == speakerType && sd.descriptor.name.equalsIgnoreCase(speakerName))
            {
                speaker = sd;
                break;
            }
        }
        return speaker;
    }

    /**
     * Base for every action: run gives execute a fresh AllStreamClient and disconnects it in the
     * finally block, even when execute throws.
     */
    private abstract class Task implements Runnable
    {
        @Override
        public void run()
        {
            AllStreamClient allStreamClient = new AllStreamClient(TaskExecutionService.this);
            try
            {
                execute(allStreamClient);
            }
            catch (Exception e)
            {
                // The concrete task's toString names the action in both the log entry and the
                // toast, for example 'Connect to Kitchen'.
                String msg = "Error executing AllStream automation action '" + Task.this + "'";
                log.error(msg, e);
                showToast(msg);
            }
            finally
            {
                allStreamClient.disconnect();
            }
        }

        /**
         * Runs on the calling thread, and implementations may block while they wait for results.
         */
        abstract void execute(AllStreamClient client);
    }

    /**
     * Changes a speaker's volume relative to its current level, with delta given in percent.
     */
    private final class AdjustVolumeTask extends Task
    {
        private final StreamType speakerType;
        private final String speakerName;
        private final int delta;

        AdjustVolumeTask(StreamType speakerType, String speakerName, int delta)
        {
            this.speakerType = speakerType;
            this.speakerName = speakerName;
            this.delta = delta;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        final void execute(AllStreamClient client)
        {
            // Null here means the speaker could not be found; findSpeakerForTask has already
            // logged and toasted in that case, so nothing more is done.
            SpeakerKey target = findSpeakerForTask(speakerType, speakerName, client);

            if (target != null)
            {
                SyncResultCallback<Double> rcb = new SyncResultCallback<>();
                client.runCall(client.new GetSpeakerVolumeCall(target), rcb);
                // Blocks until the current volume arrives, because the new value is computed from
                // it.
                double volume = rcb.awaitResult();
                // The percent delta becomes a fraction and the result is clamped to 0..1: 0.95
                // with delta 10 gives 1.05, clamped to 1.0; 0.10 with delta -20 gives -0.10,
                // clamped to 0.
                double newVolume = Math.max(Math.min(volume + (delta * 0.01), 1), 0);
                client.setSpeakerVolumeAsync(target, newVolume, new AllStreamClient.LoggingCallback());
            }
        }

        @Override
        public final String toString()
        {
            return "Adjust " + speakerName + " volume by " + delta + "%";
        }
    }

    /**
     * A name of the form host:port becomes a key directly, with no lookup and no check that the
     * speaker exists. Any other name is looked up by type and name. If the lookup fails,
     * restartDiscoveryAsync is issued, and the name is polled once a second for up to 20 seconds. The
     * method returns null, after a log entry and a toast, when the name never appears.
     */
    private SpeakerKey findSpeakerForTask(StreamType speakerType, String speakerName, AllStreamClient client)
    {
        SpeakerKey target = null;
        InetSocketAddress address = parseAddress(speakerName);
        if (address != null)
        {
            // The key is rebuilt from the parsed parts, so 'den:7000' yields the text 'den:7000'
            // again; getHostString returns the host as written because the address is unresolved.
            target = new SpeakerKey(speakerType, address.getHostString() + ":" + address.getPort());
        }
        else
        {
            SpeakerState speakerState = findSpeaker(client, speakerType, speakerName);

            if (speakerState == null)
            {
                // Discovery is restarted without waiting on its callback; the loop below polls the
                // speaker list instead.
                client.restartDiscoveryAsync(new SyncResultCallback<Void>());

                // wait up to 20 seconds for the speaker to show up
                final long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime < 1000 * 20)
                {
                    speakerState = findSpeaker(client, speakerType, speakerName);
                    if (speakerState != null)
                    {
                        break;
                    }
                    // Polls once a second, so a speaker that never appears costs about 20 lookups
                    // before the method gives up.
                    Delay.sleep(1000);
                }

                if (speakerState == null)
                {
                    String msg = "Error: Unable to find speaker '" + speakerName + "' for automation action.";
                    log.error(msg);
                    showToast(msg);
                }
            }

            if (speakerState != null)
            {
                // The discovered descriptor's own key is used, not one built from the name.
                target = speakerState.descriptor.key;
            }
        }
        return target;
    }

    /**
     * Treats the name as host:port only when it splits on ':' into exactly two parts with a
     * numeric port: 'den:7000' gives an unresolved address, while 'den', 'den:' (split drops the
     * trailing empty piece), 'a:b:c' and 'den:abc' give null. createUnresolved does no DNS lookup
     * and rejects ports outside 0-65535 with IllegalArgumentException, which is not caught here
     * and ends the task through Task.run.
     */
    private InetSocketAddress parseAddress(String address)
    {
        InetSocketAddress result = null;
        String[] pieces = address.split(":");
        if (pieces.length == 2)
        {
            try
            {
                int port = Integer.valueOf(pieces[1]);
                result = InetSocketAddress.createUnresolved(pieces[0], port);
            }
            catch (NumberFormatException e)
            {
            }
        }

        log.info("Result of parsing speaker as ip:port is {}", result);
        return result;
    }

    /**
     * Sets an absolute speaker volume, passed on exactly as read from the bundle.
     */
    private final class SetVolumeTask extends Task
    {
        private final StreamType speakerType;

        private final String speakerName;

        private final double volume;

        SetVolumeTask(StreamType speakerType, String speakerName, double volume)
        {
            this.speakerType = speakerType;
            this.speakerName = speakerName;
            this.volume = volume;
        }

        @Override
        final void execute(AllStreamClient client)
        {
            SpeakerKey target = findSpeakerForTask(speakerType, speakerName, client);

            if (target != null)
            {
                client.setSpeakerVolumeAsync(target, volume, new AllStreamClient.LoggingCallback());
            }
        }

        @Override
        public final String toString()
        {
            return "Set " + speakerName + " volume to " + volume;
        }
    }

    /**
     * Sets the overall output volume, which is not tied to a speaker, so no lookup or discovery
     * happens.
     */
    private final class SetMasterVolumeTask extends Task
    {
        private final double volume;

        SetMasterVolumeTask(double volume)
        {
            this.volume = volume;
        }

        @Override
        final void execute(AllStreamClient client)
        {
            SyncResultCallback<Void> rcb = new SyncResultCallback<>();
            client.setVolumeAsync(volume, rcb);
            // Blocks until setVolumeAsync reports back, so the change finishes before Task.run
            // disconnects the client.
            rcb.awaitResult();
        }

        @Override
        public final String toString()
        {
            return "Set master volume";
        }
    }

    /**
     * Disconnects one speaker, resolved by name or by host:port.
     */
    private final class DisconnectTask extends Task
    {
        private final StreamType speakerType;

        private final String speakerName;

        DisconnectTask(StreamType speakerType, String speakerName)
        {
            this.speakerType = speakerType;
            this.speakerName = speakerName;
        }

        @Override
        final void execute(AllStreamClient client)
        {
            SpeakerKey target = findSpeakerForTask(speakerType, speakerName, client);

            if (target != null)
            {
                client.disconnectSpeaker(target);
            }
        }

        @Override
        public final String toString()
        {
            return "Disconnect from " + speakerName;
        }
    }

    /**
     * Disconnects every speaker currently marked active in the client's list; discovery is not
     * restarted, so a speaker missing from the list is left untouched.
     */
    private final class DisconnectAllTask extends Task
    {
        @Override
        final void execute(AllStreamClient client)
        {
            for (SpeakerState state : client.getSpeakers())
            {
                if (state.active)
                {
                    client.disconnectSpeaker(state.descriptor.key);
                }
            }
        }

        @Override
        public final String toString()
        {
            return "Disconnect all speakers";
        }
    }

    /**
     * Connects one speaker with an optional password, then applies the bundle volume once the
     * connection is accepted.
     */
    private final class ConnectTask extends Task
    {

        private final StreamType speakerType;

        private final String speakerName;

        private final String password;

        private final double volume;

        ConnectTask(StreamType speakerType, String speakerName, String password, double volume)
        {
            this.speakerType = speakerType;
            this.speakerName = speakerName;
            this.password = password;
            this.volume = volume;
        }

        @Override
        final void execute(AllStreamClient client)
        {
            SpeakerKey target = findSpeakerForTask(speakerType, speakerName, client);

            if (target != null)
            {

                String password = this.password;

                SyncResultCallback<AuthResult> rcb = new SyncResultCallback<>();
                client.connectAsync(target, password, rcb);
                // Blocks for the authentication outcome: AUTH means the password was missing or
                // rejected and is toasted, OK applies the volume, and any other result is only
                // logged.
                AuthResult authResult = rcb.awaitResult();

                if (authResult == AuthResult.AUTH)
                {
                    String msg = "Error: Password missing or incorrect for speaker " + speakerName;
                    log.error("Unable to connect to password protected speaker");
                    showToast(msg);
                }
                else if (authResult == AuthResult.OK)
                {
                    client.setSpeakerVolumeAsync(target, this.volume, new AllStreamClient.LoggingCallback());
                }
                else
                {
                    log.error("Unrecognised add speaker result " + authResult);
                }
            }
        }

        @Override
        public final String toString()
        {
            return "Connect to " + speakerName;
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Every parameter is read up
     * front even though each task uses only some of them; absent values come back as null, 0.0 or
     * 0, and a missing speaker type falls back to AIRPLAY.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        log.info("onHandleIntent()");
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        String taskName = bundle.getString("com.brilarix.airtunes.android.TASK");
        // valueOf throws IllegalArgumentException for a name that matches no constant, before any
        // task is built.
        AutomationTask task = AutomationTask.valueOf(taskName);

        String speakerTypeString = bundle.getString("com.brilarix.airtunes.android.SPEAKER_TYPE",
                StreamType.AIRPLAY.name());
        StreamType speakerType = StreamType.valueOf(speakerTypeString);

        String speakerName = bundle.getString("com.brilarix.airtunes.android.SPEAKER_NAME");
        String password = bundle.getString("com.brilarix.airtunes.android.SPEAKER_PWD");
        double volume = bundle.getDouble("com.brilarix.airtunes.android.SPEAKER_VOL");

        // Read with an explicit default of 0, so an adjust task without this extra leaves an
        // in-range volume unchanged.
        int volumeAdjust = bundle.getInt("com.brilarix.airtunes.android.SPEAKER_VOL_ADJ", 0);

        Runnable runnable;
        if (AutomationTask.CONNECT_SPEAKER == task)
        {
            runnable = new ConnectTask(speakerType, speakerName, password, volume);
        }
        else if (AutomationTask.DISCONNECT_SPEAKER == task)
        {
            runnable = new DisconnectTask(speakerType, speakerName);
        }
        else if (AutomationTask.DISCONNECT_ALL_SPEAKERS == task)
        {
            runnable = new DisconnectAllTask();
        }
        else if (AutomationTask.SET_MASTER_VOLUME == task)
        {
            // Master volume comes from its own extra, which is read only for this task.
            double masterVolume = bundle.getDouble("com.brilarix.airtunes.android.MASTER_VOL");
            runnable = new SetMasterVolumeTask(masterVolume);
        }
        else if (AutomationTask.SET_SPEAKER_VOLUME == task)
        {
            runnable = new SetVolumeTask(speakerType, speakerName, volume);
        }
        else if (AutomationTask.ADJUST_SPEAKER_VOLUME == task)
        {
            runnable = new AdjustVolumeTask(speakerType, speakerName, volumeAdjust);
        }
        else
        {
            throw new IllegalArgumentException("Unsupported task " + task);
        }

        // Runs synchronously, so the worker takes the next intent only after this returns.
        runnable.run();
    }

    /**
     * Can be called from the worker thread, because the toast is built and shown later on the
     * handler's thread using the application context.
     */
    private void showToast(final String msg)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }
}
