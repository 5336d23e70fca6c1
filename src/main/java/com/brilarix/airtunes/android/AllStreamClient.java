/*
 * Gives app code a client for a bound Android service. Each request is wrapped in a Callable that
 * calls one method on the remote interface, and runCall queues it on a single-thread executor.
 * When a task finds no service, it starts and binds the service first, then waits on a latch that
 * onServiceConnected releases; onServiceDisconnected clears the reference and renews the latch, so
 * the next task binds again. Results and errors go to a Callback on the executor thread, and
 * SyncResultCallback lets the blocking methods wait for them. disconnect queues the unbind, drains
 * the queue and marks the client closed, after which runCall queues nothing.
 */
package com.brilarix.airtunes.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.brilarix.airtunes.Loggers;

import lombok.SneakyThrows;

import org.slf4j.Logger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Handles binding and unbinding to the service. All calls are made on a single
 * thread and executed once the service is bound. The service is started and
 * bound lazily on the first call and stopped when the client is released.
 */
public class AllStreamClient implements ServiceConnection {
	/**
	 * runCall reports each call by invoking these methods on the executor thread. If onResult
	 * itself throws, onError is then also called with that exception.
	 */
	public interface Callback<T> {
		void onError(Exception exception);

		void onResult(T result);
	}

	/**
	 * Turns an asynchronous call into a blocking one. The latch starts at one, so the first
	 * onResult or onError releases awaitResult. The latch's happens-before guarantee makes the
	 * plain result and exception fields visible to the waiting thread. It overrides both methods,
	 * so unlike its parent it logs nothing on error; the exception comes out of awaitResult
	 * instead.
	 */
	public static final class SyncResultCallback<T> extends LoggingCallback<T> {
		private final Logger log = Loggers.getLogger(getClass());
		private Exception exception;
		private T result;
		private final CountDownLatch latch = new CountDownLatch(1);

		/**
		 * Blocks with no timeout until a callback arrives. A stored exception is rethrown as is,
		 * checked or not, since SneakyThrows removes the need to declare it. For a Void call the
		 * result on success is null.
		 */
		@SneakyThrows
		public final T awaitResult() {
			try {
				this.latch.await();
			} catch (final InterruptedException e) {
				// The interrupt is kept on the thread and thrown, so the caller sees no result.
				this.log.error("Unexpected interrupt");
				Thread.currentThread().interrupt();
				throw e;
			}
			if (this.exception != null) {
				throw this.exception;
			}
			return this.result;
		}

		@Override
		public final void onError(final Exception exception) {
			this.exception = exception;
			this.latch.countDown();
		}

		@Override
		public final void onResult(final T result) {
			this.result = result;
			this.latch.countDown();
		}
	}

	final class AddListenerCall implements Callable {
		private final AllStreamServiceListener listener;

		AddListenerCall(final AllStreamServiceListener listener) {
			this.listener = listener;
		}

		@Override
		public final Object call() throws RemoteException {
			// The listener's hashCode serves as its id. RemoveListenerCall derives it the same
			// way, so the same listener object gives the same id for add and remove.
			final int listenerId = this.listener.hashCode();
			AllStreamClient.this.service.addListener(this.listener, listenerId);
			return null;
		}
	}

	final class GetVolumeCall implements Callable {
		@Override
		public final Object call() throws RemoteException {
			return Double.valueOf(AllStreamClient.this.service.getVolume());
		}
	}

	final class IsStreamingCall implements Callable {
		@Override
		public final Object call() throws RemoteException {
			return Boolean.valueOf(AllStreamClient.this.service.isStreaming());
		}
	}

	final class RemoveListenerCall implements Callable {
		private final AllStreamServiceListener listener;

		RemoveListenerCall(final AllStreamServiceListener listener) {
			this.listener = listener;
		}

		@Override
		public final Object call() throws RemoteException {
			final int listenerId = this.listener.hashCode();
			AllStreamClient.this.service.removeListener(this.listener,
					listenerId);
			return null;
		}
	}

	final class RestartDlnaServerCall implements Callable {
		@Override
		public final Object call() throws RemoteException {
			AllStreamClient.this.service.restartDlnaServer();
			return null;
		}
	}

	public final class GetSpeakerVolumeCall implements Callable {
		private final SpeakerKey speaker;

		public GetSpeakerVolumeCall(final SpeakerKey speaker) {
			this.speaker = speaker;
		}

		@Override
		public final Object call() throws RemoteException {
			return Double.valueOf(AllStreamClient.this.service
					.getSpeakerVolume(this.speaker));
		}
	}

	private final class ConnectSpeakerCall implements Callable {
		private final SpeakerKey speaker;
		private final String target;

		ConnectSpeakerCall(final SpeakerKey speaker, final String target) {
			this.speaker = speaker;
			this.target = target;
		}

		@Override
		public final Object call() throws Exception {
			final String authResultText = AllStreamClient.this.service
					.connect(this.speaker, this.target);
			// A null reply from the service becomes an exception, so the callback gets onError;
			// otherwise the text is parsed by AuthResult.fromText.
			if (authResultText == null) {
				throw new Exception(
						"Error connecting to speaker. speaker=" + this.speaker);
			}
			return AuthResult.fromText(authResultText);
		}
	}

	private final class DisconnectSpeakerCall implements Callable {
		private final SpeakerKey speaker;

		DisconnectSpeakerCall(final SpeakerKey speaker) {
			this.speaker = speaker;
		}

		@Override
		public final Object call() throws RemoteException {
			AllStreamClient.this.service.disconnectSpeaker(this.speaker);
			return null;
		}
	}

	private final class GetSpeakersCall implements Callable {
		@Override
		public final Object call() throws RemoteException {
			final List speakers = AllStreamClient.this.service.getSpeakers();
			// The proxy yields null when the service wrote a null list. That case is reported as a
			// RemoteException rather than passing a null list to the callback.
			if (speakers == null) {
				throw new RemoteException();
			}
			return speakers;
		}
	}

	private final class ReconnectLastSpeakersCall implements Callable {
		@Override
		public final Object call() throws RemoteException {
			return Boolean.valueOf(AllStreamClient.this.service.reconnectLastSpeakers());
		}
	}

	/**
	 * Callback that logs failed service calls and ignores results
	 */
	public static class LoggingCallback<T> implements Callback<T> {
		private final Logger log = Loggers.getLogger(getClass());

		@Override
		public void onError(final Exception error) {
			this.log.warn("AllStream service call failed", error);
		}

		@Override
		public void onResult(final T result) {
			// Empty
		}

	}

	private final class StopServerCall implements Callable {
		@Override
		public final Object call() throws RemoteException {
			AllStreamClient.this.service.stopServer();
			return null;
		}
	}

	private final class SetSpeakerVolumeCall implements Callable {
		private final SpeakerKey speaker;
		private final double volume;

		SetSpeakerVolumeCall(final SpeakerKey speaker, final double volume) {
			this.speaker = speaker;
			this.volume = volume;
		}

		@Override
		public final Object call() throws RemoteException {
			AllStreamClient.this.service.setSpeakerVolume(this.speaker,
					this.volume);
			return null;
		}
	}

	private final class SetVolumeCall implements Callable {
		private final double volume;

		SetVolumeCall(final double volume) {
			this.volume = volume;
		}

		@Override
		public final Object call() throws RemoteException {
			AllStreamClient.this.service.setVolume(this.volume);
			return null;
		}
	}

	private final class RestartDiscoveryCall implements Callable {
		@Override
		public final Object call() throws RemoteException {
			AllStreamClient.this.service.restartDiscovery();
			return null;
		}
	}

	private final Logger log = Loggers.getLogger(AllStreamClient.class);

	/**
	 * Written by the binding callbacks and read by tasks on the executor thread; volatile so a
	 * task sees the binding that onServiceConnected published.
	 */
	private volatile AllStreamRemote service;

	private final Context context;

	/**
	 * Its one thread runs every call in submission order, so at most one bind attempt or remote
	 * call is in progress at a time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Set once by disconnect and checked under the instance lock in runCall, so no task is
	 * submitted to the shut-down executor.
	 */
	private volatile boolean closed = false;

	/**
	 * Counted down once the service has bound; replaced when the service
	 * disconnects.
	 */
	private volatile CountDownLatch connectedLatch;

	public AllStreamClient(final Context context) {
		this.context = context;
		// The latch must exist before the first bind, so onServiceConnected has something to count
		// down.
		resetConnectedLatch();
	}

	public final void connectAsync(final SpeakerKey speaker,
			final String password, final Callback<AuthResult> result) {
		// The password becomes the call's target and is forwarded as the second argument of
		// service.connect.
		runCall(new ConnectSpeakerCall(speaker, password), result);
	}

	/**
	 * Queues the unbind behind any pending calls, then shuts the executor down; shutdown still
	 * lets queued tasks finish, and this waits up to 5 seconds for them. Holding the lock
	 * meanwhile makes concurrent runCall callers wait instead of submitting to a closing executor.
	 * closed is set even when the wait times out or is interrupted, so a second call does nothing.
	 */
	public final synchronized void disconnect() {
		if (!closed) {
			executor.submit(new Runnable() {
				@Override
				public final void run() {
					if (service != null) {
						context.unbindService(AllStreamClient.this);
						service = null;
					}
				}
			});
			executor.shutdown();
			try {
				if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
					log.warn(
							"Service jobs failed to complete in time on termination");
				}
			} catch (InterruptedException e) {
				log.warn(
						"Interrupted whilst waiting for service client to close");
			}
			closed = true;
		}
	}

	/**
	 * Blocks the calling thread. It must not be called from a callback, because callbacks run on
	 * the executor's only thread and the queued call would wait forever behind the blocked one.
	 */
	public final void disconnectSpeaker(final SpeakerKey speaker) {
		final SyncResultCallback<Void> result;

		result = new SyncResultCallback<Void>();
		disconnectSpeakerAsync(speaker, result);
		result.awaitResult();
	}

	public final void disconnectSpeakerAsync(final SpeakerKey speaker,
			final Callback<Void> callback) {
		runCall(new DisconnectSpeakerCall(speaker), callback);
	}

	/**
	 * Same blocking rule as disconnectSpeaker; a null list from the service comes out of
	 * awaitResult as a RemoteException.
	 */
	public final List<SpeakerState> getSpeakers() {
		SyncResultCallback<List<SpeakerState>> result;

		result = new SyncResultCallback<List<SpeakerState>>();
		getSpeakersAsync(result);

		return result.awaitResult();
	}

	public final void getSpeakersAsync(
			final Callback<List<SpeakerState>> result) {
		runCall(new GetSpeakersCall(), result);
	}

	public final void reconnectLastSpeakersAsync(final Callback<Boolean> reconnectCallback) {
		runCall(new ReconnectLastSpeakersCall(), reconnectCallback);
	}

	@Override
	public void onServiceConnected(final ComponentName name,
			final IBinder service) {
		// asInterface gives the service object itself when it lives in this process and a proxy
		// otherwise. Counting down wakes the task waiting in runCall.
		this.service = AllStreamRemote.AllStreamRemoteStub.asInterface(service);
		this.connectedLatch.countDown();
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		this.service = null;
		// A fresh latch makes the next runCall wait for a new onServiceConnected instead of
		// passing straight through the latch that was already released.
		resetConnectedLatch();
	}

	/**
	 * disconnect acts only once, but stopService is sent on every call, so the service is stopped
	 * even when the client was already closed.
	 */
	public final synchronized void release() {
		disconnect();
		context.stopService(
				new Intent(context, AllStreamServiceImpl.class));
	}

	public final void stopServerAsync(final Callback<Void> stopServerCallback) {
		runCall(new StopServerCall(), stopServerCallback);
	}

	/**
	 * Once closed, this submits nothing and the callback is never invoked. Otherwise it queues one
	 * task that binds the service if needed and then runs call. Any exception, including a bind
	 * timeout, is passed to onError.
	 */
	public final <T> void runCall(Callable<T> call, Callback<T> callback) {
		synchronized (this) {
			if (!closed) {
				executor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							if (service == null) {
								// The service is started before binding, so under Android's rules
								// it keeps running after unbind until release stops it.
								context.startService(
										new Intent(context,
												AllStreamServiceImpl.class));
								// Binding may fail at first, so retry it
								int tries = 0;
								boolean success = false;
								while (true) {
									success = context.bindService(
											new Intent(context,
													AllStreamServiceImpl.class),
											AllStreamClient.this,
											Context.BIND_AUTO_CREATE);
									if (success) {
										break;
									}

									// Attempts run with tries from 0 through 10. So bindService is
									// called at most 11 times, with a 1000 ms sleep between
									// attempts, about 10 seconds in all before giving up.
									if (tries++ >= 10) {
										break;
									}
									log.warn(
											"AllStream bindService call failed. Will retry");
									Delay.sleep(1000);
								}

								if (!success) {
									throw new TimeoutException(
											"AllStream bindService failed after 10 seconds for command: "
													+ call);
								}

								// The wait's return value is ignored; success is judged by whether
								// onServiceConnected has set service by then. The limit is 1000
								// times 10, that is 10000 ms.
								connectedLatch.await(
										DateUtils.SECOND_IN_MILLIS * 10,
										TimeUnit.MILLISECONDS);
								if (service == null) {
									throw new TimeoutException(
											"AllStream service did not bind within 10 seconds when calling "
													+ call);
								}
							}

							callback.onResult(call.call());
						} catch (InterruptedException ex) {
							callback.onError(ex);
						} catch (Exception ex) {
							log.error(
									"Error when making call to AllStream service",
									ex);

							callback.onError(ex);
						}
					}
				});
			}
		}
	}

	public final void setSpeakerVolumeAsync(final SpeakerKey speaker,
			final double volume, final Callback<Void> callback) {
		runCall(new SetSpeakerVolumeCall(speaker, volume), callback);
	}

	public final void setVolumeAsync(final double volume,
			final Callback<Void> callback) {
		runCall(new SetVolumeCall(volume), callback);
	}

	public final void restartDiscoveryAsync(final Callback<Void> result) {
		runCall(new AllStreamClient.RestartDiscoveryCall(), result);
	}

	/**
	 * Called from the constructor and when the service disconnects; the volatile write lets the
	 * executor thread pick up the new latch.
	 */
	private void resetConnectedLatch() {
		this.connectedLatch = new CountDownLatch(1);
	}
}
