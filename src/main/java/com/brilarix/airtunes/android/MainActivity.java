/*
 * Lists speakers reported by the streaming service, each with a tick and its own volume, under a
 * master volume and a status line. Service events arrive through serviceListener and are posted to
 * the UI thread before they touch the adapter or views. User changes go back through
 * speakerListener and the master volume seek bar as asynchronous client calls. On create the
 * activity registers its listener, fetches the current speakers, streaming state and volume, then
 * starts the trial check and capture activation. exit() and onDestroy share the exiting flag, so
 * the listener is removed and the client let go exactly once.
 */
package com.brilarix.airtunes.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.airtunes.android.DemoStatusManager.DemoStatusListener.DemoStatus;
import com.brilarix.airtunes.android.capture.CaptureManager;
import com.brilarix.airtunes.android.capture.UnloadTask;

import java.util.Date;
import java.util.List;

/**
 * The main screen: the speakers the service finds, each ticked to stream to it, with its volume,
 * and the master volume.
 */
public class MainActivity extends Activity implements UpgradeDialog.UpgradeListener {
    /**
     * Menu item ids; the menu shows the items in the order onCreateOptionsMenu adds them, not in
     * id order.
     */
    private static final int MENU_OPTIONS = 1;
    private static final int MENU_ABOUT = 2;
    private static final int MENU_THEME = 3;
    private static final int MENU_REFRESH = 4;
    private static final int MENU_STOP = 5;
    private static final int MENU_EXIT = 6;
    private static final int MENU_UNLOAD = 7;
    /** Seconds the upgrade dialog waits before its buttons work once the trial is over. */
    private static final int EXPIRED_DELAY_SECONDS = 10;

    AllStreamClient client;
    SpeakerListAdapter adapter;
    VolumeControlBar masterVolume;
    TextView status;
    private DemoStatusManager demoStatusManager;
    private boolean exiting;

    /**
     * One shared callback for calls whose result is only logged.
     */
    private final AllStreamClient.LoggingCallback<Void> logOnly = new AllStreamClient.LoggingCallback<Void>();

    /**
     * Service events can come in off the UI thread, so every change to the list is posted with
     * runOnUiThread.
     */
    final AllStreamServiceListener serviceListener = new AllStreamServiceListener.AllStreamServiceListenerStub() {
        @Override
        public void onSpeakerFound(final SpeakerState speaker) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addSpeaker(speaker);
                }
            });
        }

        @Override
        public void onSpeakerLost(final SpeakerKey key) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.removeSpeaker(key);
                }
            });
        }

        @Override
        public void onSpeakerActiveChanged(final SpeakerKey key, final boolean active) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A key no longer in the list is ignored, for example one lost just before
                    // this event.
                    Speaker speaker = adapter.speakers.get(key);
                    if (speaker != null) {
                        speaker.active = active;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // No posting is needed here because showVolume and showStreaming post to the UI thread
        // themselves.
        @Override
        public void onVolumeChanged(double volume) {
            showVolume(volume);
        }

        @Override
        public void onStreamStarted() {
            showStreaming(true);
        }

        @Override
        public void onStreamStopped() {
            showStreaming(false);
        }
    };

    /**
     * Reacts to the user's edits of a row and passes them on to the service.
     */
    private final SpeakerListAdapter.SpeakerListener speakerListener = new SpeakerListAdapter.SpeakerListener() {
        @Override
        public void onVolumeChanged(Speaker speaker) {
            // Each volume change is sent straight away with the row's own volume.
            client.setSpeakerVolumeAsync(speaker.key, speaker.volume, logOnly);
        }

        @Override
        public void onActiveChanged(Speaker speaker) {
            // Ticking a row connects it, and unticking it disconnects it; the row already shows
            // the new state before the call ends.
            if (speaker.active) {
                connect(speaker);
            } else {
                client.disconnectSpeakerAsync(speaker.key, logOnly);
            }
        }
    };

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Applies the theme from ThemeUtils in place of the default handling.
        ThemeUtils.applyTheme(this, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A start from the notification's exit action closes the app before any view or client
        // exists, so exit() must cope with a null client.
        if (ForegroundNotifier.NotificationAction.parse(getIntent().getAction()) == ForegroundNotifier.NotificationAction.EXIT) {
            exit();
            return;
        }
        setContentView(R.layout.main);
        status = (TextView) findViewById(R.id.status);
        masterVolume = (VolumeControlBar) findViewById(R.id.master_volume);
        AppPreferences prefs = AppPreferences.INSTANCE;
        // The master volume is shown unless the preference turns it off; it is shown when the
        // preference is unset.
        masterVolume.setVisibility(prefs.getPrefs().getBoolean(getString(R.string.pref_show_master_volume), true) ? View.VISIBLE : View.GONE);
        masterVolume.setOnSeekBarChangeListener(new EmptySeekBarListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is read as hundredths, so 75 is sent as 0.75, the inverse of
                // showVolume; it is sent only once the touch ends, not while dragging.
                client.setVolumeAsync(seekBar.getProgress() / 100.0, logOnly);
            }
        });
        adapter = new SpeakerListAdapter(this, speakerListener);
        ((ListView) findViewById(R.id.speaker_list)).setAdapter(adapter);

        client = new AllStreamClient(this);
        // The listener is registered before the current state is fetched, so events that arrive
        // afterwards are also heard.
        client.runCall(client.new AddListenerCall(serviceListener), new AllStreamClient.LoggingCallback<Object>());
        // The initial speakers come back off the UI thread and are added there one by one.
        client.getSpeakersAsync(new AllStreamClient.LoggingCallback<List<SpeakerState>>() {
            @Override
            public void onResult(final List<SpeakerState> speakers) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (SpeakerState speaker : speakers) {
                            addSpeaker(speaker);
                        }
                    }
                });
            }
        });
        // These untyped calls return Object, which is cast to the type the call yields.
        client.runCall(client.new IsStreamingCall(), new AllStreamClient.LoggingCallback<Object>() {
            @Override
            public void onResult(Object streaming) {
                showStreaming((Boolean) streaming);
            }
        });
        client.runCall(client.new GetVolumeCall(), new AllStreamClient.LoggingCallback<Object>() {
            @Override
            public void onResult(Object volume) {
                showVolume((Double) volume);
            }
        });

        // Runs after the views and client exist, because the trial dialog and the capture toast
        // need the screen.
        checkTrial();
        activateCapture();
    }

    private void addSpeaker(SpeakerState speaker) {
        adapter.addSpeaker(speaker.getType(), speaker.descriptor.name, speaker.descriptor.key, speaker.volume, speaker.active);
    }

    private void showVolume(final double volume) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The 0.0 to 1.0 volume becomes a 0 to 100 progress and is truncated: 0.4 gives
                // 40, and 0.999 gives 99.
                masterVolume.setProgress((int) (volume * 100));
            }
        });
    }

    private void showStreaming(final boolean streaming) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status.setText(streaming ? R.string.streaming : R.string.not_streaming);
            }
        });
    }

    /**
     * Connects with the password stored for the speaker; a speaker that asks for another opens
     * the password dialog, and a failure unticks the row.
     */
    void connect(final Speaker speaker) {
        // Passwords are kept per speaker under the key's string form; a speaker with no stored
        // password is tried with "".
        String password = ActivityPreferences.getPreferences(this).getString(speaker.key.toString(), "");
        client.connectAsync(speaker.key, password, new AllStreamClient.Callback<AuthResult>() {
            @Override
            public void onResult(final AuthResult result) {
                // Only AUTH opens the password dialog; every other result leaves the row ticked.
                if (result == AuthResult.AUTH) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            askPassword(speaker);
                        }
                    });
                }
            }

            @Override
            public void onError(Exception exception) {
                // On failure the row is unticked on the UI thread, so the tick matches the
                // speaker's real state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        untick(speaker);
                    }
                });
            }
        });
    }

    /**
     * Changes only the local row; no disconnect is sent, since the speaker never connected.
     */
    private void untick(Speaker speaker) {
        speaker.active = false;
        adapter.notifyDataSetChanged();
    }

    void askPassword(final Speaker speaker) {
        final SpeakerPasswordDialog dialog = new SpeakerPasswordDialog();
        dialog.password = speaker.name;
        // Confirming saves the typed password and retries, so a password that is refused again
        // comes back as AUTH and opens the dialog once more.
        dialog.onConfirm = new Runnable() {
            @Override
            public void run() {
                String password = ((EditText) dialog.dialogView.findViewById(R.id.password)).getText().toString();
                // commit() writes before connect() runs, so the retry reads the new password.
                ActivityPreferences.getPreferences(MainActivity.this).edit().putString(speaker.key.toString(), password).commit();
                connect(speaker);
            }
        };
        // Cancelling leaves the speaker unconnected, so its tick is cleared.
        dialog.onCancelAction = new Runnable() {
            @Override
            public void run() {
                untick(speaker);
            }
        };
        dialog.show(getFragmentManager(), "password");
    }

    /**
     * The trial clock starts on the first start; during the trial the upgrade dialog says how many
     * days remain, and once it is over the dialog waits before it lets the user go on, and "no"
     * closes the app.
     */
    private void checkTrial() {
        final TrialManager trialManager = new TrialManager(this);
        // The start time is saved as epoch milliseconds only when none exists, so the trial clock
        // is set on the first run and never reset.
        if (trialManager.settings.getStartTime() == null) {
            trialManager.settings.saveValue("startTime", new Date().getTime());
        }
        demoStatusManager = new DemoStatusManager(this);
        demoStatusManager.checkStatus(new DemoStatusManager.DemoStatusListener() {
            @Override
            public void onDemoStatusChanged(final DemoStatus demoStatus) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the TRIAL status shows the dialog, and not while the screen is
                        // closing.
                        if (demoStatus == DemoStatus.TRIAL && !isFinishing()) {
                            showUpgradeDialog(trialManager.remainingDays());
                        }
                    }
                });
            }
        });
    }

    private void showUpgradeDialog(long remainingDays) {
        // Zero or negative days, for example 0 or -3, count as expired.
        final boolean expired = remainingDays <= 0;
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.upgrade_dlg_title));
        args.putString("message", expired ? getString(R.string.upgrade_dlg_expired_msg) : getString(R.string.upgrade_dlg_msg, remainingDays));
        // An expired trial holds the buttons for EXPIRED_DELAY_SECONDS; an active trial has no
        // delay.
        args.putInt("delayInSeconds", expired ? EXPIRED_DELAY_SECONDS : 0);
        UpgradeDialog dialog = new UpgradeDialog();
        dialog.setArguments(args);
        // "No" closes the app only once the trial is over; during the trial it just closes the
        // dialog.
        dialog.onNegative = new Runnable() {
            @Override
            public void run() {
                if (expired) {
                    exit();
                }
            }
        };
        dialog.show(getFragmentManager(), "upgrade");
    }

    @Override
    public void onConfirm() {
        // Opens the store page for this app's package.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /**
     * Without a configured captor, activation probes the registered captors and the outcome is
     * shown.
     */
    private void activateCapture() {
        final CaptureManager manager = CaptureManager.INSTANCE;
        // Skips when a captor type is already configured, or when an activation is running, so
        // that recreating the screen doesn't submit a second one.
        if (CaptureManager.getConfiguredType() != null || manager.phase == CaptureManager.Phase.ACTIVATING) {
            return;
        }
        // The completion is set before the activator is submitted, so the outcome can't arrive
        // without a callback to receive it; the toast is posted to the UI thread.
        manager.completion.set(new Callback<CaptureManager.Outcome>() {
            @Override
            public void accept(final CaptureManager.Outcome outcome) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.activation_outcome, outcome), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // The phase is set on the UI thread before the submit, so the check above sees it at once.
        manager.phase = CaptureManager.Phase.ACTIVATING;
        manager.executor.submit(manager.activator);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.menu_options);
        menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about);
        menu.add(Menu.NONE, MENU_THEME, Menu.NONE, R.string.menu_theme);
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.menu_refresh);
        menu.add(Menu.NONE, MENU_STOP, Menu.NONE, R.string.menu_stop);
        menu.add(Menu.NONE, MENU_UNLOAD, Menu.NONE, R.string.menu_unload);
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menu_exit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_OPTIONS:
                startActivity(new Intent(this, OptionsActivity.class));
                return true;
            case MENU_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case MENU_THEME:
                ThemeUtils.switchTheme(this, ThemeUtils.getCurrentTheme(this) == ThemeUtils.ThemeMode.DARK ? ThemeUtils.ThemeMode.LIGHT : ThemeUtils.ThemeMode.DARK);
                return true;
            case MENU_REFRESH:
                // The list is cleared first; the restarted discovery reports the speakers again
                // through onSpeakerFound.
                adapter.clear();
                client.restartDiscoveryAsync(logOnly);
                client.runCall(client.new RestartDlnaServerCall(), new AllStreamClient.LoggingCallback<Object>());
                return true;
            case MENU_STOP:
                client.stopServerAsync(logOnly);
                return true;
            case MENU_UNLOAD:
                // Unloading runs on the capture executor, not on the UI thread.
                CaptureManager.INSTANCE.executor.submit(new UnloadTask(CaptureManager.INSTANCE));
                return true;
            case MENU_EXIT:
                exit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A screen already open gets the notification's exit action here instead of in onCreate.
        if (ForegroundNotifier.NotificationAction.parse(intent.getAction()) == ForegroundNotifier.NotificationAction.EXIT) {
            exit();
        }
    }

    /**
     * Stops the service and closes the screen.
     */
    void exit() {
        // Tells onDestroy that the listener is already removed and the client released.
        exiting = true;
        // When exit() runs from onCreate, no client exists yet, so one is made only so that
        // release() has a client to act on.
        if (client == null) {
            client = new AllStreamClient(this);
        } else {
            client.runCall(client.new RemoveListenerCall(serviceListener), new AllStreamClient.LoggingCallback<Object>());
        }
        client.release();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Billing is disconnected whenever the trial check has run, whether or not the app is
        // exiting.
        if (demoStatusManager != null) {
            demoStatusManager.disconnectBilling();
        }
        // On a normal close the listener is removed and the client disconnected without a release;
        // after exit() this was already done.
        if (!exiting && client != null) {
            client.runCall(client.new RemoveListenerCall(serviceListener), new AllStreamClient.LoggingCallback<Object>());
            client.disconnect();
        }
        super.onDestroy();
    }
}
