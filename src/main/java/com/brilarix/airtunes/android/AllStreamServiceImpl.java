/*
 * Runs as an Android service that connects speakers of three kinds (AirPlay over RTP, and DLNA and
 * Cast through an HTTP audio server) and streams captured device audio to them. Binder calls from
 * the interface go to connectSpeaker, disconnectSpeaker and the volume methods. The destinations
 * then report back through airPlayListener. The first destination added builds the capture
 * pipeline, and the last one removed tears it down through stopServer. The running flag, the
 * speaker maps and the listener map are shared across threads and guarded mostly by the service
 * monitor, with startLock around the capture resources. Slow setup runs on a single-thread
 * executor after onCreate, and the start and destroy paths wait for that task before using the
 * fields it sets.
 */
package com.brilarix.airtunes.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.brilarix.airtunes.AirPlaySpeaker;
import com.brilarix.airtunes.AirTunesException;
import com.brilarix.airtunes.AudioListener;
import com.brilarix.airtunes.AudioPlayer;
import com.brilarix.airtunes.DestinationListener;
import com.brilarix.airtunes.Loggers;
import com.brilarix.airtunes.NamedThreadFactory;
import com.brilarix.airtunes.PasswordRequiredException;
import com.brilarix.airtunes.RtpAudioDestination;
import com.brilarix.airtunes.TrackInfo;
import com.brilarix.airtunes.android.albumart.NowPlayingMonitor;
import com.brilarix.airtunes.android.capture.CaptureManager;
import com.brilarix.airtunes.android.capture.CaptureParams;
import com.brilarix.airtunes.android.capture.Captor;
import com.brilarix.airtunes.android.socket.SocketAudioSource;
import com.brilarix.airtunes.android.socket.SocketListener;
import com.brilarix.airtunes.android.socket.local.LocalServer;
import com.brilarix.airtunes.android.socket.tcp.TcpServer;
import com.brilarix.airtunes.android.cast.CastException;
import com.brilarix.airtunes.android.cast.CastSessionManager;
import com.brilarix.airtunes.android.dlna.DlnaContentDirectory;
import com.brilarix.airtunes.android.dlna.DlnaException;
import com.brilarix.airtunes.android.dlna.HttpAudioServer;
import com.brilarix.airtunes.android.dlna.UpnpClient;
import com.brilarix.airtunes.android.dlna.UpnpController;
import com.brilarix.airtunes.android.dlna.UpnpDeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import flexjson.JSONSerializer;

import org.acra.ACRA;
import org.slf4j.Logger;

/**
 * Background {@link Service} which manages state between the user interface and the audio streaming classes.
 * State can be queried from {@link AllStreamRemote}, and callbacks can be registered with {@link AllStreamServiceListener}.
 */
public class AllStreamServiceImpl extends Service implements SpeakerDiscovery.SpeakerListener, NowPlayingMonitor.TrackListener, VolumeController.VolumeChangeListener {

	/**
	 * Key under which the master volume is kept in volumeStore. It is read by getDefaultVolume and
	 * written by setMasterVolume and onVolumeChanged, and it is not a real speaker.
	 */
	private static final SpeakerKey
		defaultSpeakerKey = new SpeakerKey(StreamType.AIRPLAY, "localhost:0");
	
	/**
	 * Logger.
	 */
	private final Logger log = Loggers.getLogger(getClass());
	
	/**
	 * Background executor for tasks which must be performed sequentially.
	 */
	private ScheduledExecutorService executor;
	
	/**
	 * A monitor which reports the currently playing track to this service.
	 */
	volatile NowPlayingMonitor nowPlayingMonitor;
	
	/**
	 * Created in onCreate, so it is bound to the thread that runs onCreate. It is handed to
	 * discovery and localVolume.
	 */
	private volatile Handler mainHandler;
	
	/**
	 * Volumes per speaker, persisted in volumes.json.
	 */
	private SpeakerVolumes volumeStore;
	
	/**
	 * Notifies this service when speakers are found or disappear from the network.
	 */
	private volatile SpeakerDiscovery discovery;
	
	/**
	 * Where audio is being streamed to.
	 */
	volatile RtpAudioDestination airPlayManager;

	/**
	 * HTTP server which delivers the audio stream to DLNA and Cast clients.
	 */
	volatile HttpAudioServer httpServer;
	
	/**
	 * Serves this device as a DLNA media server. It is bound or unbound from the preferences in
	 * the init task and from optionsReceiver, and unbound in onDestroy.
	 */
	volatile UpnpDeviceManager dlnaServer;
	
	/**
	 * Class for interacting with DLNA speakers.
	 */
	volatile UpnpController dlnaSpeakers;
	
	/**
	 * Class for interacting with Google Cast speakers.
	 */
	private volatile CastSessionManager castSpeakers;
	
	/**
	 * Keeps the WiFi radio awake while streaming.
	 */
	private volatile WifiManager.WifiLock wifiLock;
	
	/**
	 * Delivers the captured audio to the AirPlay and HTTP destinations.
	 */
	private volatile AudioPlayer audioPlayer;
	
	/**
	 * Source of the captured raw audio data.
	 */
	private volatile SocketAudioSource audioSource;
	
	/**
	 * Delivers local socket audio data to {@link #audioSource} class.
	 */
	private volatile SocketListener atcsckListener;
	
	/**
	 * Delivers audio data received by the TCP server to {@link #audioSource} class.
	 */
	private volatile SocketListener tcpListener;
	
	/**
	 * Displays the notification of the server state.
	 */
	volatile ForegroundNotifier notifier;
	
	/**
	 * Starts false and changes only through optionsReceiver; the notifier receives its startup
	 * value from the preferences directly. If a broadcast carries no value, the current value is
	 * kept.
	 */
	private volatile boolean showServiceNotification;
	
	/**
	 * Created by the init task. onDestroy unregisters its receiver and shuts down its executor.
	 */
	ActionReceiverRegistrar dlnaRegistry;
	
	/**
	 * Guards starting and releasing the capture resources.
	 */
	private final Object startLock = new Object();
	
	/**
	 * Whether the server is currently streaming.
	 */
	private volatile boolean running = false;
	
	/**
	 * Called when the input audio stream starts. Applies the master volume locally unless volume is controlled remotely.
	 */
	private final SocketAudioSource.StartCallback audioListener = new SocketAudioSource.StartCallback() {
		@Override public final void onStart() {
			boolean shouldAdjustVol = !shouldSetRemoteVolume();
			if (shouldAdjustVol) {
				// Uses the stored master volume, which is 0.8 when none has been stored.
				localVolume.setVolume(getDefaultVolume());
			}
		}
	};
	
	/**
	 * Background initialization started in {@link #onCreate()}.
	 */
	private volatile Future<?> initFuture;
	
	/**
	 * Volume to restore to after stopping audio streaming.
	 */
	private volatile double savedVolume;
	
	/**
	 * Tracks the device volume and reports changes to onVolumeChanged. Its observer is registered
	 * only while streaming: registerObserver runs when a stream starts and unregisterObserver runs
	 * in releaseResources.
	 */
	private volatile VolumeController localVolume;
	
	/**
	 * Notification volume to restore after streaming stops, or -1 if notifications were not muted.
	 */
	private volatile double savedMuteVolume;
	
	/**
	 * Detects the loss of the network.
	 */
	private NetworkMonitor networkMonitor = new NetworkMonitor();

	/**
	 * Notified when destinations are added to or removed from the AirPlay and HTTP servers.
	 */
	private final DestinationListener airPlayListener = new DestinationListener() {
		// The first destination added while not running builds the capture pipeline. It holds the
		// service monitor, then startLock. waitForInit comes first because nowPlayingMonitor and
		// server are only set by the init task. If setup fails, the partial resources are released
		// and running stays false, so the next added destination tries again. An IOException is
		// only logged; a RuntimeException reaches the caller.
		@Override public final void onDestinationAdded(DestinationListener.Protocol protocol, String speakerId) {
			synchronized (AllStreamServiceImpl.this) {
				try {
					if (!running) {
						synchronized (startLock) {
							waitForInit();
							synchronized (startLock) {
								try {
									// Captures the device volume before streaming, so
									// releaseResources can bring it back down afterwards.
									savedVolume = localVolume.getVolume();
									localVolume.registerObserver();
									audioSource = new SocketAudioSource(audioListener, true);
									atcsckListener = new SocketListener(new LocalServer("atcsck"), audioSource);
									TcpServer rtpServer = new TcpServer();
									tcpListener = new SocketListener(rtpServer, audioSource);
									// One player feeds the same captured audio to both the RTP
									// destination and the HTTP server.
									audioPlayer = new AudioPlayer(audioSource, Arrays.<AudioListener>asList(airPlayManager, httpServer), false);
									// Capture is pointed at the TCP server's port, so the captured
									// audio flows through tcpListener into audioSource and from
									// there into audioPlayer.
									CaptureManager.INSTANCE.startCapture(new CaptureParams(rtpServer.serverSocket.getLocalPort()));
								} catch (IOException exc) {
									releaseResources();
									throw exc;
								} catch (RuntimeException exc) {
									releaseResources();
									throw exc;
								}
							}
							// Sends the track already known at start, because onTrackUpdated drops
							// updates while running is false.
							airPlayManager.setMetadata(nowPlayingMonitor.currentTrack);
							WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
							wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "AllStreamWifiLock");
							wifiLock.acquire();
							
							AppPreferences prefs = AppPreferences.INSTANCE;
							// When muting is enabled, a second controller records its current
							// volume in savedMuteVolume and then sets it to zero. The value -1
							// marks that nothing was muted, so stopServer skips the restore.
							if (prefs.getPrefs().getBoolean(prefs.context.getString(R.string.pref_mute_notifications), false)) {
								VolumeController notificationVol = new VolumeController(AllStreamServiceImpl.this, 5);
								savedMuteVolume = notificationVol.getVolume();
								notificationVol.setVolume(0.0);
							} else {
								savedMuteVolume = -1.0;
							}
							networkMonitor.start(networkListener);
							// Set only after every step succeeded. If any earlier step throws, the
							// next added destination attempts the whole setup again.
							running = true;
							notifyServerState(true);
						}
					}
					// Runs for every added destination, including while already running. Each
					// Protocol name must also be a StreamType constant, or valueOf throws.
					notifier.setProtocolActive(StreamType.valueOf(protocol.name()), true);
					if (speakerId != null) {
						notifySpeakerState(new SpeakerKey(StreamType.valueOf(protocol.name()), speakerId), true);
					}
				} catch (IOException exc) {
					log.error("Unable to start server", exc);
				}
				return;
			}
		}
		
		// Checks all three destinations after a removal. Only the protocol that was reported is
		// marked inactive, and only when its own destination is empty. For example, if the last
		// AirPlay speaker goes while a DLNA client remains, AIRPLAY is switched off in the
		// notifier and streaming continues. Streaming stops only when all three counts are zero.
		@Override public final void onDestinationRemoved(DestinationListener.Protocol protocol, String speakerId) {
			synchronized (AllStreamServiceImpl.this) {
				boolean airPlayEmpty = airPlayManager.speakers.size() == 0;
				boolean dlnaEmpty = httpServer.countClients(DestinationListener.Protocol.DLNA) == 0;
				boolean castEmpty = httpServer.countClients(DestinationListener.Protocol.CAST) == 0;
				if ((protocol == DestinationListener.Protocol.AIRPLAY) && airPlayEmpty) {
					notifier.setProtocolActive(StreamType.AIRPLAY, false);
				} else if ((protocol == DestinationListener.Protocol.DLNA) && dlnaEmpty) {
					notifier.setProtocolActive(StreamType.DLNA, false);
				} else if ((protocol == DestinationListener.Protocol.CAST) && castEmpty) {
					notifier.setProtocolActive(StreamType.CAST, false);
				}
				if (speakerId != null) {
					notifySpeakerState(new SpeakerKey(StreamType.valueOf(protocol.name()), speakerId), false);
				}
				if (airPlayEmpty && dlnaEmpty && castEmpty) {
					stopServer();
				}
				return;
			}
		}
	};
	
	/**
	 * Handles OPTIONS_CHANGED broadcasts, registered by the init task. The "key" extra names the
	 * changed preference and the "value" extra carries its new value. A broadcast with no key is
	 * ignored, and keys that match no branch have no effect.
	 */
	BroadcastReceiver optionsReceiver = new BroadcastReceiver() {
		@Override public final void onReceive(Context context, Intent intent) {
			IntentDumper.dumpExtras(intent);
			String attrKey = intent.getStringExtra("key");
			if (attrKey == null) {
				return;
			}
			if (attrKey.equalsIgnoreCase(getString(R.string.pref_always_show_service_notif))) {
				showServiceNotification = intent.getBooleanExtra("value", showServiceNotification);
				notifier.setDisconnected(showServiceNotification);
			} else {
				if (attrKey.equalsIgnoreCase(getString(R.string.pref_audio_delay_airplay_key))) {
					// Latency and delay fall back to 1.0 when the broadcast carries no value.
					airPlayManager.setLatency(intent.getFloatExtra("value", 1.0f));
				} else if (attrKey.equalsIgnoreCase(getString(R.string.pref_audio_delay_dlna_key))) {
					httpServer.setDelay(intent.getFloatExtra("value", 1.0f));
				} else if (attrKey.equalsIgnoreCase(getString(R.string.pref_dlna_run_media_server)) || attrKey.equalsIgnoreCase(getString(R.string.pref_dlna_enabled_key))) {
					// The media server runs only while DLNA as a whole and the media server
					// preference are both enabled, so changing either key re-evaluates both.
					boolean dlnaMediaServerEnabled = AppPreferences.INSTANCE.isDlnaEnabled() && AppPreferences.INSTANCE.isDlnaMediaServerEnabled();
					if (dlnaMediaServerEnabled) {
						dlnaServer.bind();
					} else {
						dlnaServer.unbind();
					}
				} else if (attrKey.equalsIgnoreCase(getString(R.string.pref_dlna_format_key))) {
					// The value must be the name of an AudioFormat constant, otherwise valueOf
					// throws.
					dlnaSpeakers.remoteDevice = HttpAudioServer.AudioFormat.valueOf(intent.getStringExtra("value"));
				}
			}
			return;
		}
	};
	
	/**
	 * Stops the server when the network is lost.
	 */
	private final NetworkMonitor.Listener networkListener = new NetworkMonitor.Listener() {
		@Override
		public final void onNetworkLost() {
			// Releases capture, speakers and locks the same way an explicit stop does.
			stopServer();
		}
	};
	
	/**
	 * Binder handed to the clients of this service.
	 */
	private AllStreamRemote.AllStreamRemoteStub binder = new AllStreamRemote.AllStreamRemoteStub() {
		@Override
		public final String connect(SpeakerKey speakerKey, String password) throws RemoteException {
			try {
				return connectSpeaker(speakerKey, password).toString();
			} catch (Exception exc) {
				RemoteException remoteExc = new RemoteException();
				throw remoteExc;
			}
		}
		
		@Override
		public final void disconnectSpeaker(SpeakerKey speakerKey) {
			AllStreamServiceImpl.this.disconnectSpeaker(speakerKey);
		}
		
		@Override
		public final List<SpeakerState> getSpeakers() {
			return getSpeakerInfos();
		}
		
		@Override
		public final boolean reconnectLastSpeakers() {
			return AllStreamServiceImpl.this.reconnectLastSpeakers();
		}
		
		@Override
		public final void addListener(AllStreamServiceListener listener, int priority) {
			AllStreamServiceImpl.this.addListener(listener, priority);
		}
		
		@Override
		public final void restartDlnaServer() {
			AllStreamServiceImpl.this.restartDlnaServer();
		}

		@Override
		public final void restartDiscovery() {
			AllStreamServiceImpl.this.restartDiscovery();
		}
		
		@Override
		public final double getVolume() {
			return getDefaultVolume();
		}
		
		@Override
		public final void setVolume(double volume) {
			setMasterVolume(volume);
		}
		
		@Override
		public final double getSpeakerVolume(SpeakerKey speakerKey) {
			return AllStreamServiceImpl.this.getVolume(speakerKey);
		}
		
		@Override
		public final void setSpeakerVolume(SpeakerKey speakerKey, double volume) {
			AllStreamServiceImpl.this.setSpeakerVolume(speakerKey, volume);
		}
		
		@Override
		public final void removeListener(AllStreamServiceListener listener, int priority) {
			AllStreamServiceImpl.this.removeListener(priority);
		}
		
		@Override
		public final boolean isStreaming() {
			return running;
		}
		
		@Override
		public final void stopServer() {
			AllStreamServiceImpl.this.stopServer();
		}
	};
	
	/**
	 * Allows notifying listeners of relevant state changes.
	 */
	private Map<Integer, AllStreamServiceListener> listeners;
	
	/**
	 * Runs under the service monitor. The speaker is reported active before the connection is made
	 * and reported inactive again in the finally block if the attempt fails, including when a
	 * password is needed. A speaker that is already connected is skipped, but the call still
	 * saves, updates the notifier and returns OK. PasswordRequiredException becomes AUTH. Expected
	 * failures (unknown speaker, IO, AirTunes, DLNA) are logged at info level. Any other exception
	 * is logged as an error and reported silently through ACRA. Both kinds are rethrown.
	 */
	private synchronized AuthResult connectSpeaker(SpeakerKey speakerKey, String password) throws CastException, UnknownSpeakerException, DlnaException, SocketException {
		boolean success = false;
		notifier.setConnecting(true);
		notifySpeakerState(speakerKey, true);
		try {
			// Speakers given by explicit IP and port skip discovery. For every other key,
			// discovery is queried repeatedly until it knows the speaker, and
			// UnknownSpeakerException is thrown after 15000 ms.
			if (speakerKey.type != StreamType.AIRPLAY_IP_PORT) {
				long mills = System.currentTimeMillis();
				while (discovery.getSpeaker(speakerKey) == null) {
					if (System.currentTimeMillis() - mills > 15000L) {
						throw new UnknownSpeakerException(speakerKey);
					}
				}
			}
			if ((speakerKey.type == StreamType.AIRPLAY) || (speakerKey.type == StreamType.AIRPLAY_IP_PORT)) {
				if (airPlayManager.getSpeaker(speakerKey.name) == null) {
					RtpAudioDestination dest = airPlayManager;
					String name = speakerKey.name;
					InetAddress localAddress = NetworkUtils.getLocalAddress();
					if (localAddress == null) {
						throw new IllegalStateException("IP address is unavailable when connecting AirPlay speaker");
					}
					String localIp = localAddress.getHostAddress();
					// The AirPlay key name has the form host:port. For example, "host:5000"
					// becomes host "host" and port 5000. A name without a colon or with a
					// non-numeric port throws a runtime exception, which takes the error path.
					String[] stringArray = speakerKey.name.split(":");
					// An unresolved address, so no name lookup happens here.
					InetSocketAddress remoteAddress = InetSocketAddress.createUnresolved(stringArray[0], Integer.valueOf(stringArray[1]));
					SpeakerInfo info = discovery.getSpeaker(speakerKey);
					boolean encrypted;
					boolean requiresPassword;
					// IP-port speakers may be unknown to discovery, and in that case encryption
					// and password are both assumed off.
					if (info == null) {
						log.warn("Speaker metadata missing for {}", remoteAddress);
						encrypted = false;
						requiresPassword = false;
					} else {
						encrypted = info.encrypted;
						requiresPassword = info.password;
					}
					// Receives the scaled volume. For example, a speaker volume of 0.5 with a
					// remote master volume of 0.8 starts at 0.4.
					AirPlaySpeaker speaker = new AirPlaySpeaker(speakerKey.name, airPlayManager, remoteAddress, localIp, airPlayManager.socket, airPlayManager.caches, password, encrypted, requiresPassword, getScaledVolume(speakerKey));
					speaker.start();
					dest.addSpeaker(name, speaker);
				}
			} else if (speakerKey.type == StreamType.DLNA) {
				if (!dlnaSpeakers.connectedSpeakers.contains(speakerKey.name)) {
					dlnaSpeakers.startPlayback(speakerKey.name, getScaledVolume(speakerKey));
				}
			} else if (speakerKey.type == StreamType.CAST) {
				if (!castSpeakers.sessions.keySet().contains(speakerKey.name)) {
					castSpeakers.connect(speakerKey.name, getScaledVolume(speakerKey));
				}
			} else {
				throw new IllegalArgumentException("Unsupported speakerKey " + speakerKey);
			}
			// Persists the connected set and refreshes the notifier only after the connection
			// succeeded.
			saveConnectedSpeakers();
			updateServerStatus();
			notifier.setProtocolActive(speakerKey.type, true);
			success = true;
			return AuthResult.OK;
		} catch (PasswordRequiredException exc) {
			success = false;
			return AuthResult.AUTH;
		} catch (Exception exc) {
			success = false;
			if (!(exc instanceof UnknownSpeakerException || exc instanceof IOException || exc instanceof AirTunesException || exc instanceof DlnaException)) {
				log.error("Error connecting to speaker " + speakerKey + ". Msg: " + exc.getMessage(), exc);
				ACRA.getErrorReporter().handleSilentException(exc);
				throw exc;
			}
			log.info("Error connecting to speaker " + speakerKey + ". Msg: " + exc.getMessage(), exc);
			throw exc;
		} finally {
			notifier.setConnecting(false);
			if (!success) {
				notifySpeakerState(speakerKey, false);
			}
		}
	}
	
	/**
	 * Keyed by the int, so a second listener with the same value replaces the first.
	 */
	private synchronized void addListener(AllStreamServiceListener callback, int flags) {
		listeners.put(flags, callback);
	}

	/**
	 * Speakers without a stored volume default to 0.4.
	 */
	private double getVolume(SpeakerKey speakerKey) {
		if (volumeStore.containsKey(speakerKey)) {
			return volumeStore.get(speakerKey).doubleValue();
		}
		return 0.4;
	}
	
	/**
	 * A listener that throws RemoteException is logged and skipped. It stays in the map, and the
	 * remaining listeners are still notified.
	 */
	private void notifyServerState(boolean flags) {
		for (AllStreamServiceListener listener : listeners.values()) {
			try {
				if (flags) {
					listener.onStreamStarted();
				} else {
					listener.onStreamStopped();
				}
			} catch (RemoteException silent) {
				log.warn("Unable to notify listener of server stopped");
			}
		}
	}
	
	/**
	 * Same delivery rule as notifyServerState: each failing listener is logged and the loop
	 * continues.
	 */
	private void notifySpeakerState(SpeakerKey speakerKey, boolean active) {
		Iterator<AllStreamServiceListener> callbackIter = listeners.values().iterator();
		while (callbackIter.hasNext()) {
			AllStreamServiceListener callback = callbackIter.next();
			try {
				callback.onSpeakerActiveChanged(speakerKey, active);
			} catch (RemoteException exc) {
				log.warn("Unable to notify listener of new speaker");
			}
		}
	}
	
	/**
	 * If the AirPlay lookup misses, the key's type name must also be a Protocol constant, or
	 * valueOf throws.
	 */
	private SpeakerState buildSpeakerInfo(SpeakerInfo speakerInfo) {
		SpeakerKey speakerKey = speakerInfo.key;
		double volume = getVolume(speakerKey);
		String speakerKeyName = speakerInfo.key.name;
		// A speaker counts as connected if the RTP destination holds its name or the HTTP server
		// has a client for its protocol and name.
		boolean singleDestConnected = (airPlayManager.getSpeaker(speakerKeyName) != null) || httpServer.hasClient(DestinationListener.Protocol.valueOf(speakerKey.type.name()), speakerKey.name);
		return new SpeakerState(speakerInfo, volume, singleDestConnected);
	}

	/**
	 * Blocks until the init task has finished. If that task threw, the error is only logged, so
	 * callers go on.
	 */
	private void waitForInit() {
		try {
			initFuture.get();
		} catch (Exception exc) {
			log.error("Unexpected error: {}", exc.getMessage(), exc);
		}
	}
	
	/**
	 * For AirPlay, the speaker is removed from the name map and from its encrypted or plain set,
	 * and then stopped, all under the destination's lock. The removal callback fires outside that
	 * lock, and only if a speaker was really removed. That callback can stop the whole server once
	 * every destination is empty. DLNA and Cast removal is delegated to their managers.
	 */
	private synchronized void disconnectSpeaker(SpeakerKey speakerKey) {
		if ((speakerKey.type == StreamType.AIRPLAY) || (speakerKey.type == StreamType.AIRPLAY_IP_PORT)) {
			RtpAudioDestination dest = airPlayManager;
			String name = speakerKey.name;
			AirPlaySpeaker speaker;
			synchronized (dest) {
				speaker = dest.speakers.remove(name);
				if (speaker != null) {
					if (speaker.encrypted) {
						dest.encryptedSpeakers.remove(speaker);
					} else {
						dest.plainSpeakers.remove(speaker);
					}
					speaker.stop();
				}
			}
			if (speaker != null) {
				dest.listener.onDestinationRemoved(DestinationListener.Protocol.AIRPLAY, name);
			}
		} else if (speakerKey.type == StreamType.DLNA) {
			dlnaSpeakers.disconnectSpeaker(speakerKey.name);
		} else if (speakerKey.type == StreamType.CAST) {
			castSpeakers.disconnect(speakerKey.name);
		}
		// saveConnectedSpeakers writes nothing when no speaker remains, so disconnecting the last
		// one leaves the previous list stored.
		saveConnectedSpeakers();
	}
	
	private synchronized void removeListener(int flags) {
		listeners.remove(Integer.valueOf(flags));
	}
	
	/**
	 * The volume is always persisted, but it is pushed to the speaker only while streaming. When
	 * not streaming, it takes effect on the next connect through getScaledVolume.
	 */
	private synchronized void setSpeakerVolume(SpeakerKey speakerKey, double volume) {
		storeVolume(speakerKey, volume);
		if (running) {
			applyVolume(speakerKey);
		}
	}
	
	/**
	 * Stores the volume for the given speaker.
	 */
	private void storeVolume(SpeakerKey speakerKey, double volume) {
		volumeStore.put(speakerKey, volume);
	}

	/**
	 * Tracks device volume changes only while volume is local. The new level becomes the stored
	 * master volume and is sent to every listener. When volume is remote, device changes are
	 * ignored.
	 */
	@Override
	public final void onVolumeChanged(double oldVolume, double newVolume) {
		if (!shouldSetRemoteVolume()) {
			storeVolume(defaultSpeakerKey, newVolume);
			Iterator<AllStreamServiceListener> listIter = listeners.values().iterator();
			while (listIter.hasNext()) {
				AllStreamServiceListener service = listIter.next();
				try {
					service.onVolumeChanged(newVolume);
				} catch (RemoteException exc) {
					log.warn("Unable to notify listener of volume change");
				}
			}
		}
	}
	
	/**
	 * Returns true if the volume is controlled on the remote speakers rather than on the local device.
	 */
	private static boolean shouldSetRemoteVolume() {
		AppPreferences prefs = AppPreferences.INSTANCE;
		if (prefs.getPrefs().getBoolean(prefs.context.getString(R.string.pref_remote_master_vol), false)) {
			return true;
		}
		CaptureManager mgr = CaptureManager.INSTANCE;
		Captor active = mgr.getActiveCaptor();
		boolean supported;
		if (active == null) {
			mgr.logger.warn("Active captor undefined when checking for local vol support");
			supported = true;
		} else {
			supported = active.isSupported();
		}
		if (supported) {
			return false;
		}
		return true;
	}

	@Override
	public final void onTrackUpdated(TrackInfo track) {
		// Moves the update onto the executor and then takes the service lock, so metadata changes
		// are ordered with the other executor tasks. Tracks that arrive while not streaming are
		// dropped.
		executor.submit(new Runnable() {
			@Override
			public final void run() {
				synchronized (AllStreamServiceImpl.this) {
					if (running) {
						airPlayManager.setMetadata(track);
					}
				}
			}
		});
	}
	
	/**
	 * Returns the speaker's volume, scaled by the master volume when the volume is controlled remotely.
	 */
	private double getScaledVolume(SpeakerKey speakerKey) {
		double vol = getVolume(speakerKey);
		if (shouldSetRemoteVolume()) {
			// Worked case: a stored speaker volume of 0.4 with a master volume of 0.8 gives 0.32.
			// With local volume, 0.4 is returned unchanged.
			vol *= getDefaultVolume();
		}
		return vol;
	}
	
	@Override
	public final void onSpeakerFound(SpeakerInfo speakerInfo) {
		Iterator<AllStreamServiceListener> listIter = listeners.values().iterator();
		while (listIter.hasNext()) {
			AllStreamServiceListener callback = listIter.next();
			// The state is rebuilt for each listener, so every callback sees the current volume
			// and connection state.
			SpeakerState info = buildSpeakerInfo(speakerInfo);
			try {
				callback.onSpeakerFound(info);
			} catch (RemoteException e) {
				log.warn("Unable to notify listener of new speaker");
			}
		}
	}
	
	@Override
	public final void onSpeakerLost(SpeakerKey speakerKey) {
		Iterator<AllStreamServiceListener> listIter = listeners.values().iterator();
		while (listIter.hasNext()) {
			AllStreamServiceListener callback = listIter.next();
			try {
				callback.onSpeakerLost(speakerKey);
			} catch (RemoteException e) {
				log.warn("Unable to notify listener of speaker removal");
			}
		}
	}
	
	/**
	 * Stops streaming: releases the capture resources, disconnects all speakers and restores the saved volumes.
	 */
	synchronized void stopServer() {
		// Does nothing when not streaming, so repeated stop requests have no further effect.
		if (running) {
			// Capture stops first, and then every destination drops its speakers.
			releaseResources();
			airPlayManager.clearSpeakers();
			dlnaSpeakers.disconnectAll();
			castSpeakers.disconnectAll();
			Collection<HttpAudioServer.StreamClient> clients = httpServer.getClients();
			for (HttpAudioServer.StreamClient client : clients) {
				// HTTP clients for DLNA with a device id are also disconnected through the DLNA
				// controller by that id.
				if ((client.type == DestinationListener.Protocol.DLNA) && !client.deviceId.isEmpty()) {
					dlnaSpeakers.disconnectSpeaker(client.deviceId);
				}
			}
			// -1 marks that notifications were not muted, and any other value is restored.
			if (savedMuteVolume > -1.0) {
				VolumeController notificationVol = new VolumeController(this, 5);
				notificationVol.setVolume(savedMuteVolume);
			}
			networkMonitor.stop();
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
			notifier.disableAll();
			// Cleared before the listeners hear about the stop, so isStreaming already reports
			// false during their callbacks.
			running = false;
			notifyServerState(false);
		}
	}
	
	/**
	 * Shared by the failed-start path and stopServer, and held under startLock. Each resource is
	 * checked for null because a failed start may have built only some of them. The device volume
	 * is only ever lowered back: with saved 0.3 and current 0.7 it returns to 0.3, while with
	 * saved 0.7 and current 0.3 it stays at 0.3.
	 */
	private void releaseResources() {
		synchronized (startLock) {
			localVolume.unregisterObserver();
			double currentVol = localVolume.getVolume();
			if (savedVolume < currentVol) {
				localVolume.setVolume(savedVolume);
			}
			CaptureManager.INSTANCE.stopCapture();
			if (audioSource != null) {
				audioSource.stop();
				audioSource = null;
			}
			if (atcsckListener != null) {
				atcsckListener.stop();
				atcsckListener = null;
			}
			if (tcpListener != null) {
				tcpListener.stop();
				tcpListener = null;
			}
			if (audioPlayer != null) {
				try {
					// The field is cleared only when stop succeeds. After a failure the old player
					// stays referenced and the error is logged.
					audioPlayer.stop();
					audioPlayer = null;
				} catch (Exception e) {
					log.error("Error stopping AudioPlayer", e);
				}
			}
		}
	}
	
	/**
	 * Marks every remembered speaker active first, so the interface shows all of them at once. It
	 * then connects them one at a time, using the password saved under the key's string form
	 * (empty if none). A result other than OK, or any exception, reverts that speaker to inactive.
	 * The result reports whether any speakers were remembered, not whether any connected.
	 */
	synchronized boolean reconnectLastSpeakers() {
		Set<SpeakerKey> lastConnected = loadLastConnected();
		Iterator<SpeakerKey> connIter = lastConnected.iterator();
		while (connIter.hasNext()) {
			SpeakerKey spkrKey = connIter.next();
			notifySpeakerState(spkrKey, true);
		}
		SharedPreferences prefs = ActivityPreferences.getPreferences(getApplicationContext());
		connIter = lastConnected.iterator();
		while (connIter.hasNext()) {
			SpeakerKey spkrKey = connIter.next();
			try {
				String password = prefs.getString(spkrKey.toString(), "");
				AuthResult result = connectSpeaker(spkrKey, password);
				if (result != AuthResult.OK) {
					notifySpeakerState(spkrKey, false);
				}
			} catch (Exception e) {
				notifySpeakerState(spkrKey, false);
			}
		}
		return !lastConnected.isEmpty();
	}
	
	/**
	 * Parses the stored strings back into keys, and duplicates collapse in the set. An absent
	 * entry yields an empty set.
	 */
	private static Set<SpeakerKey> loadLastConnected() {
		Set<SpeakerKey> lastConnected = new HashSet<SpeakerKey>();
		Set<String> lastConnectedSet = AppPreferences.INSTANCE.getPrefs().getStringSet("lastConnectedSpkrs", Collections.<String>emptySet());
		Iterator<String> setIter = lastConnectedSet.iterator();
		while (setIter.hasNext()) {
			String speaker = setIter.next();
			lastConnected.add(SpeakerKey.parse(speaker));
		}
		return lastConnected;
	}
	
	/**
	 * Sets the notification's idle state, depending on whether previously connected speakers are stored.
	 */
	final void updateServerStatus() {
		// The notifier is set idle when any remembered speaker exists.
		Set<SpeakerKey> lastConnected = loadLastConnected();
		boolean idle = lastConnected.size() > 0;
		notifier.setIdle(idle);
	}
	
	/**
	 * Builds the state for each speaker currently known to discovery, under the service lock.
	 */
	private synchronized List<SpeakerState> getSpeakerInfos() {
		List<SpeakerState> speakers = new ArrayList<SpeakerState>();
		Iterator<SpeakerInfo> iter = discovery.getSpeakers().iterator();
		while (iter.hasNext()) {
			SpeakerInfo spkrInfo = iter.next();
			speakers.add(buildSpeakerInfo(spkrInfo));
		}
		return speakers;
	}
	
	private double getDefaultVolume() {
		if (volumeStore.containsKey(defaultSpeakerKey)) {
			return volumeStore.get(defaultSpeakerKey).doubleValue();
		}
		// The master volume defaults to 0.8.
		return 0.8;
	}
	
	private synchronized void restartDiscovery() {
		discovery.restart();
	}
	
	/**
	 * Collects the connected speakers of all three kinds as key strings. Every AirPlay name is
	 * stored with type AIRPLAY. An empty result is not written, so the last non-empty list
	 * remains.
	 */
	private void saveConnectedSpeakers() {
		final Set<String> connectedSpeakers = new HashSet<String>();
		Set<String> names = airPlayManager.getSpeakerNames();
		Iterator<String> namesIter = names.iterator();
		while (namesIter.hasNext()) {
			String name = namesIter.next();
			connectedSpeakers.add((new SpeakerKey(StreamType.AIRPLAY, name)).toString());
		}
		Set<String> speakers = dlnaSpeakers.getConnectedSpeakers();
		Iterator<String> listIter = speakers.iterator();
		while (listIter.hasNext()) {
			String name = listIter.next();
			connectedSpeakers.add((new SpeakerKey(StreamType.DLNA, name)).toString());
		}
		Collection<String> speakerIds = castSpeakers.listSpeakerIds();
		Iterator<String> idIter = speakerIds.iterator();
		while (idIter.hasNext()) {
			String speakerId = idIter.next();
			connectedSpeakers.add(new SpeakerKey(StreamType.CAST, speakerId).toString());
		}
		if (!connectedSpeakers.isEmpty()) {
			AppPreferences.INSTANCE.put("lastConnectedSpkrs", connectedSpeakers);
		}
	}
	
	/**
	 * Restarts the DLNA media server.
	 */
	private synchronized void restartDlnaServer() {
		dlnaServer.restart();
	}
	
	/**
	 * Pushes the scaled volume to one connected speaker. A missing AirPlay speaker is ignored, a
	 * DLNA failure is logged, and other key types do nothing.
	 */
	private void applyVolume(SpeakerKey key) {
		double vol = getScaledVolume(key);
		if (key.type == StreamType.AIRPLAY) {
			AirPlaySpeaker speaker = airPlayManager.getSpeaker(key.name);
			if (speaker != null) {
				speaker.setVolume(vol);
			}
		} else if (key.type == StreamType.DLNA) {
			try {
				dlnaSpeakers.setVolume(key.name, vol);
			} catch (DlnaException exc) {
				log.error("Call to setSpeakerVolume failed", exc);
			}
		} else if (key.type == StreamType.CAST) {
			castSpeakers.setVolume(key.name, vol);
		}
	}
	
	/**
	 * Stores the master volume. While streaming, reapplies the scaled volume to the connected AirPlay and DLNA
	 * speakers when the volume is controlled remotely, and otherwise sets the local device volume.
	 */
	private synchronized void setMasterVolume(double volume) {
		storeVolume(defaultSpeakerKey, volume);
		if (running) {
			if (shouldSetRemoteVolume()) {
				Set<String> airplaySpeakers = airPlayManager.getSpeakerNames();
				for (Iterator<String> airplayIter = airplaySpeakers.iterator(); airplayIter.hasNext();) {
					String speakerName = airplayIter.next();
					SpeakerKey airplaySpeakerKey = new SpeakerKey(StreamType.AIRPLAY, speakerName);
					applyVolume(airplaySpeakerKey);
				}
				Set<String> dlnaSpeakerList = dlnaSpeakers.getConnectedSpeakers();
				for (Iterator<String> dlnaIter = dlnaSpeakerList.iterator(); dlnaIter.hasNext();) {
					String speakerName = dlnaIter.next();
					SpeakerKey dlnaSpeakerKey = new SpeakerKey(StreamType.DLNA, speakerName);
					applyVolume(dlnaSpeakerKey);
				}
				// Returning here leaves the device volume untouched while volume is remote.
				return;
			}
			localVolume.setVolume(volume);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		discovery.start();
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppPreferences appPreferences = AppPreferences.INSTANCE;
		appPreferences.context = this;
		// Moves entries kept in the default shared preferences into the app's own preference store
		SharedPreferences sharedPreferences = appPreferences.context.getSharedPreferences(appPreferences.context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		if (sharedPreferences.contains("lastConnectedSpkrs") || sharedPreferences.contains("upnp.httpserver.port")
				|| sharedPreferences.contains("upnp.udn")) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (sharedPreferences.contains("lastConnectedSpkrs")) {
				appPreferences.put("lastConnectedSpkrs", sharedPreferences.getStringSet("lastConnectedSpkrs", Collections.<String>emptySet()));
				editor.remove("lastConnectedSpkrs");
			}
			if (sharedPreferences.contains("upnp.httpserver.port")) {
				appPreferences.put("upnp.httpserver.port", Integer.valueOf(sharedPreferences.getInt("upnp.httpserver.port", 0)));
				editor.remove("upnp.httpserver.port");
			}
			if (sharedPreferences.contains("upnp.udn")) {
				appPreferences.put("upnp.udn", sharedPreferences.getString("upnp.udn", ""));
				editor.remove("upnp.udn");
			}
			editor.commit();
		}
		mainHandler = new Handler();
		// Concurrent map, so the notify loops can iterate while listeners are added or removed
		// from binder threads.
		listeners = new ConcurrentHashMap<Integer, AllStreamServiceListener>(2, 0.5f, 2);
		discovery = new SpeakerDiscovery(this, this, mainHandler);
		// httpServer must exist before the DLNA and Cast classes that take it. Any IOException
		// here is fatal to the service.
		try {
			airPlayManager = new RtpAudioDestination(airPlayListener);
			httpServer = new HttpAudioServer(this, airPlayListener);
			dlnaServer = new UpnpDeviceManager(this, httpServer);
			dlnaSpeakers = new UpnpController(discovery, new UpnpClient(this), new DlnaContentDirectory(httpServer));
			castSpeakers = new CastSessionManager(this, discovery, new DlnaContentDirectory(httpServer));
		} catch (IOException exc) {
			exc.printStackTrace();
			throw new RuntimeException(("Unable to start RTP/HTTP audio dests. Msg: " + exc.getMessage()));
		}
		localVolume = new VolumeController(this, mainHandler, this);
		volumeStore = SpeakerVolumes.load(getFileStreamPath("volumes.json"));
		executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("AllStreamServiceImpl", true));
		// Slower setup runs off the main thread. nowPlayingMonitor, notifier and dlnaRegistry stay null
		// until this task finishes.
		initFuture = executor.submit(new Runnable() {
			@Override public final void run() {
				Resampler.install(AllStreamServiceImpl.this);
				nowPlayingMonitor = new NowPlayingMonitor(AllStreamServiceImpl.this, AllStreamServiceImpl.this);
				AppPreferences prefs = AppPreferences.INSTANCE;
				airPlayManager.setLatency(prefs.getPrefs().getFloat(prefs.context.getString(R.string.pref_audio_delay_airplay_key), 1.0f));
				httpServer.setDelay(prefs.getPrefs().getFloat(prefs.context.getString(R.string.pref_audio_delay_dlna_key), 1.0f));
				// LPCM is the format when none is stored.
				dlnaSpeakers.remoteDevice = HttpAudioServer.AudioFormat.valueOf(prefs.getPrefs().getString(prefs.context.getString(R.string.pref_dlna_format_key), "LPCM"));
				if (prefs.isDlnaMediaServerEnabled()) {
					dlnaServer.bind();
				} else {
					dlnaServer.unbind();
				}
				notifier = new ForegroundNotifier(AllStreamServiceImpl.this, prefs.getPrefs().getBoolean(prefs.context.getString(R.string.pref_always_show_service_notif), true));
				dlnaRegistry = new ActionReceiverRegistrar(AllStreamServiceImpl.this);
				updateServerStatus();
				IntentFilter optionsFilter = new IntentFilter("com.brilarix.airtunes.android.OPTIONS_CHANGED");
				// On API 26 and above, the receiver is registered with the not-exported flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					registerReceiver(optionsReceiver, optionsFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(optionsReceiver, optionsFilter);
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown runs on the executor after init, and onDestroy blocks until it finishes.
		// Volumes are written first. An IOException while writing is logged, and the remaining
		// steps still run.
		Future<?> destroyFuture = executor.submit(new Runnable() {
			@Override public final void run() {
				// Waits for init, so nowPlayingMonitor, notifier and dlnaRegistry are set before
				// they are used below.
				waitForInit();
				File file = getFileStreamPath("volumes.json");
				SpeakerVolumes volumes = volumeStore;
				try {
					String json = new JSONSerializer().serialize(volumes);
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(json.getBytes(Charset.forName("UTF-8")));
					}
				} catch (IOException e) {
					log.error("Unable to save speaker volumes", e);
				}
				unregisterReceiver(optionsReceiver);
				NowPlayingMonitor monitor = nowPlayingMonitor;
				monitor.context.unregisterReceiver(monitor.receiver);
				monitor.executor.shutdownNow();
				notifier.removeNotification();
				ActionReceiverRegistrar registrar = dlnaRegistry;
				registrar.context.unregisterReceiver(registrar.receiver);
				registrar.executor.shutdownNow();
				// Streaming stops before the DLNA server, RTP destination and HTTP server are shut
				// down.
				stopServer();
				dlnaServer.unbind();
				airPlayManager.shutdown();
				httpServer.workerExecutor.shutdownNow();
				httpServer.serverExecutor.shutdownNow();
				try {
					httpServer.serverSocket.close();
				} catch (IOException ignored) {
					// Errors while closing are ignored on shutdown
				}
				dlnaSpeakers.shutdown();
				castSpeakers.disconnectAll();
				discovery.stop();
			}
		});
		try {
			destroyFuture.get();
		} catch (Exception e) {
			log.error("Unexpected exception waiting for server to stop", e);
		}
		// Shut down only after the teardown task has run, because that task was queued on this
		// same executor.
		executor.shutdown();
	}

	@Override
	public void onRebind(Intent intent) {
		discovery.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		discovery.stop();
		// Returning true makes the system call onRebind for later binds, and onRebind restarts
		// discovery.
		return true;
	}

}
