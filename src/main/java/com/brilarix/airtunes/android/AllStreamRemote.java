/*
 * Declares the IPC contract of the streaming service and both ends of its Binder transport. On the
 * calling side, asInterface returns the local object when the binder lives in this process.
 * Otherwise it wraps the binder in a proxy that writes each call's arguments into a Parcel, sends
 * it under a fixed transaction code and reads the reply. On the service side, the abstract stub's
 * onTransact matches the code, checks the interface token, reads the arguments in the order the
 * proxy wrote them and calls the implementation. Proxy and stub share the descriptor and code
 * constants, and each method's write order on one side must match the read order on the other.
 */
package com.brilarix.airtunes.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface AllStreamRemote extends IInterface {
	/**
	 * Subclasses supply the interface methods; the stub only unpacks requests and packs replies.
	 * For calls from another process, those methods run on whichever Binder thread delivers the
	 * transaction.
	 */
	abstract class AllStreamRemoteStub extends Binder implements
			AllStreamRemote {
		/**
		 * Used only for binders from another process. It keeps no state beyond the binder, so each
		 * method is a self-contained synchronous transaction.
		 */
		private static final class AllStreamRemoteProxy implements
				AllStreamRemote {
			private IBinder remote;

			AllStreamRemoteProxy(final IBinder remote) {
				this.remote = remote;
			}

			@Override
			public final IBinder asBinder() {
				return this.remote;
			}

			@Override
			public final void addListener(
					final AllStreamServiceListener listener,
					final int listenerId) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					// A null listener is sent as a null binder, and the id follows as a plain int;
					// the stub reads them back in that order.
					data.writeStrongBinder(listener != null ? listener
							.asBinder() : null);
					data.writeInt(listenerId);
					// Flag 0 makes this a two-way call that blocks until the stub has filled the
					// reply.
					this.remote.transact(
							AllStreamRemote.AllStreamRemoteStub.TRANSACTION_addListener,
							data, reply, 0);
					// readException must come first. It consumes the header the stub writes with
					// writeNoException and rethrows any exception recorded there before any result
					// is read.
					reply.readException();
				} finally {
					// Both parcels return to the pool in finally, so a failed transact does not
					// leak them.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final String connect(final SpeakerKey speaker,
					final String password) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					// A leading 1 or 0 tells the stub whether a SpeakerKey follows. The stub reads
					// this flag before calling SpeakerKey.CREATOR, so a null key survives the
					// trip.
					if (speaker != null) {
						data.writeInt(1);
						speaker.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The password is written after the key and may be null; the stub reads it
					// with readString in the same position.
					data.writeString(password);
					this.remote.transact(
							AllStreamRemote.AllStreamRemoteStub.TRANSACTION_connect,
							data, reply, 0);
					reply.readException();
					// May be null when the service returned null; ConnectSpeakerCall in the client
					// treats that as a failed connection.
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void disconnectSpeaker(final SpeakerKey speaker)
					throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					if (speaker != null) {
						data.writeInt(1);
						speaker.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_disconnectSpeaker,
									data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final double getSpeakerVolume(final SpeakerKey speaker)
					throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					if (speaker != null) {
						data.writeInt(1);
						speaker.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_getSpeakerVolume,
									data, reply, 0);
					reply.readException();
					return reply.readDouble();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final List getSpeakers() throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					this.remote.transact(
							AllStreamRemote.AllStreamRemoteStub.TRANSACTION_getSpeakers,
							data, reply, 0);
					reply.readException();
					// Elements are rebuilt with this class's loader. If the stub wrote a null
					// list, readArrayList returns null, which GetSpeakersCall turns into a
					// RemoteException.
					return reply.readArrayList(getClass().getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final double getVolume() throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_getVolume,
									data, reply, 0);
					reply.readException();
					return reply.readDouble();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean reconnectLastSpeakers() throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_reconnectLastSpeakers,
									data, reply, 0);
					reply.readException();
					// Booleans travel as ints, 1 for true and 0 for false, matching what
					// onTransact writes.
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean isStreaming() throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_isStreaming,
									data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void removeListener(
					final AllStreamServiceListener listener,
					final int listenerId) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener
							.asBinder() : null);
					data.writeInt(listenerId);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_removeListener,
									data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void stopServer() throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					this.remote.transact(
							AllStreamRemote.AllStreamRemoteStub.TRANSACTION_stopServer,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void setSpeakerVolume(final SpeakerKey speaker,
					final double volume) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					if (speaker != null) {
						data.writeInt(1);
						speaker.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// The volume double follows the optional key, in the same order the stub reads
					// them.
					data.writeDouble(volume);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_setSpeakerVolume,
									data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void setVolume(final double volume)
					throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					data.writeDouble(volume);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_setVolume,
									data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void restartDlnaServer() throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_restartDlnaServer,
									data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void restartDiscovery() throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
					this.remote
							.transact(
									AllStreamRemote.AllStreamRemoteStub.TRANSACTION_restartDiscovery,
									data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Written first into every request and checked by enforceInterface on arrival. It is also
		 * the key under which the stub attaches itself for queryLocalInterface.
		 */
		private static final String DESCRIPTOR = "com.brilarix.airtunes.android.AllStreamService";

		/**
		 * The fourteen codes use offsets 0 to 13 from FIRST_CALL_TRANSACTION, each exactly once.
		 * The proxy sends them and the switch in onTransact matches them, so a new method needs an
		 * offset not yet taken.
		 */
		static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 12;

		static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 3;

		static final int TRANSACTION_disconnectSpeaker = IBinder.FIRST_CALL_TRANSACTION + 4;

		static final int TRANSACTION_getSpeakerVolume = IBinder.FIRST_CALL_TRANSACTION + 8;

		static final int TRANSACTION_getSpeakers = IBinder.FIRST_CALL_TRANSACTION + 0;

		static final int TRANSACTION_getVolume = IBinder.FIRST_CALL_TRANSACTION + 10;

		static final int TRANSACTION_reconnectLastSpeakers = IBinder.FIRST_CALL_TRANSACTION + 6;

		static final int TRANSACTION_isStreaming = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 13;

		static final int TRANSACTION_stopServer = IBinder.FIRST_CALL_TRANSACTION + 5;

		static final int TRANSACTION_setSpeakerVolume = IBinder.FIRST_CALL_TRANSACTION + 7;

		static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 9;

		static final int TRANSACTION_restartDlnaServer = IBinder.FIRST_CALL_TRANSACTION + 11;

		static final int TRANSACTION_restartDiscovery = IBinder.FIRST_CALL_TRANSACTION + 1;

		/**
		 * Returns null for a null binder. When queryLocalInterface finds an object attached under
		 * the descriptor, the binder is in this process and calls go straight to it with no
		 * parceling; otherwise a proxy is built.
		 */
		public static AllStreamRemote asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			final IInterface iin = obj
					.queryLocalInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
			if (iin != null && iin instanceof AllStreamRemote) {
				return (AllStreamRemote) iin;
			}
			return new AllStreamRemote.AllStreamRemoteStub.AllStreamRemoteProxy(
					obj);
		}

		/**
		 * attachInterface registers this object under the descriptor, so asInterface in the same
		 * process finds it rather than wrapping it.
		 */
		public AllStreamRemoteStub() {
			attachInterface(this,
					AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data,
				final Parcel reply, final int flags) throws RemoteException {
			// INTERFACE_TRANSACTION is answered with the descriptor. Every other known code first
			// calls enforceInterface, which throws SecurityException if the request's token
			// differs. It then reads the arguments in the proxy's order and writes the
			// no-exception header before any result.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				return true;
			case TRANSACTION_getSpeakers:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				final List speakers = getSpeakers();
				reply.writeNoException();
				reply.writeList(speakers);
				return true;
			case TRANSACTION_restartDiscovery:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				restartDiscovery();
				reply.writeNoException();
				return true;
			case TRANSACTION_isStreaming:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				final boolean streaming = isStreaming();
				reply.writeNoException();
				reply.writeInt(streaming ? 1 : 0);
				return true;
			case TRANSACTION_connect:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				SpeakerKey connectSpeaker;
				// The presence flag from the proxy decides between rebuilding a key and passing
				// null.
				if (data.readInt() != 0) {
					connectSpeaker = SpeakerKey.CREATOR.createFromParcel(data);
				} else {
					connectSpeaker = null;
				}
				// The key was read above, so the next string in data is the second argument, read
				// in the same order the proxy wrote it.
				final String connectResult = connect(connectSpeaker, data.readString());
				reply.writeNoException();
				reply.writeString(connectResult);
				return true;
			case TRANSACTION_disconnectSpeaker:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				SpeakerKey disconnectTarget;
				if (data.readInt() != 0) {
					disconnectTarget = SpeakerKey.CREATOR.createFromParcel(data);
				} else {
					disconnectTarget = null;
				}
				disconnectSpeaker(disconnectTarget);
				reply.writeNoException();
				return true;
			case TRANSACTION_stopServer:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				stopServer();
				reply.writeNoException();
				return true;
			case TRANSACTION_reconnectLastSpeakers:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				final boolean reconnected = reconnectLastSpeakers();
				reply.writeNoException();
				reply.writeInt(reconnected ? 1 : 0);
				return true;
			case TRANSACTION_setSpeakerVolume:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				SpeakerKey volumeSpeaker;
				if (data.readInt() != 0) {
					volumeSpeaker = SpeakerKey.CREATOR.createFromParcel(data);
				} else {
					volumeSpeaker = null;
				}
				// The double is read only after the optional key, mirroring setSpeakerVolume in
				// the proxy.
				final double speakerVolume = data.readDouble();
				setSpeakerVolume(volumeSpeaker, speakerVolume);
				reply.writeNoException();
				return true;
			case TRANSACTION_getSpeakerVolume:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				SpeakerKey queriedSpeaker;
				if (data.readInt() != 0) {
					queriedSpeaker = SpeakerKey.CREATOR.createFromParcel(data);
				} else {
					queriedSpeaker = null;
				}
				final double currentSpeakerVolume = getSpeakerVolume(queriedSpeaker);
				reply.writeNoException();
				reply.writeDouble(currentSpeakerVolume);
				return true;
			case TRANSACTION_setVolume:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				final double newVolume = data.readDouble();
				setVolume(newVolume);
				reply.writeNoException();
				return true;
			case TRANSACTION_getVolume:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				final double currentVolume = getVolume();
				reply.writeNoException();
				reply.writeDouble(currentVolume);
				return true;
			case TRANSACTION_restartDlnaServer:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				restartDlnaServer();
				reply.writeNoException();
				return true;
			case TRANSACTION_addListener:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				// The listener arrives as a binder and is turned back into the listener interface
				// by its own stub's asInterface before the id is read.
				final AllStreamServiceListener addedListener = AllStreamServiceListener.AllStreamServiceListenerStub
						.asInterface(data.readStrongBinder());
				final int addedListenerId = data.readInt();
				addListener(addedListener, addedListenerId);
				reply.writeNoException();
				return true;
			case TRANSACTION_removeListener:
				data.enforceInterface(AllStreamRemote.AllStreamRemoteStub.DESCRIPTOR);
				final AllStreamServiceListener removedListener = AllStreamServiceListener.AllStreamServiceListenerStub
						.asInterface(data.readStrongBinder());
				final int removedListenerId = data.readInt();
				removeListener(removedListener, removedListenerId);
				reply.writeNoException();
				return true;
			}
			// Returning true above tells Binder the code was handled; codes with no match fall
			// through to the base class.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * The id travels with the listener binder; the client passes the listener's hashCode for both
	 * add and remove.
	 */
	public void addListener(AllStreamServiceListener listener, int listenerId)
			throws RemoteException;

	/**
	 * Returns text that the client parses with AuthResult.fromText; the client treats a null
	 * return as a failed connection.
	 */
	public String connect(SpeakerKey speaker, String password)
			throws RemoteException;

	public void disconnectSpeaker(SpeakerKey speaker)
			throws RemoteException;

	public double getSpeakerVolume(SpeakerKey speaker)
			throws RemoteException;

	/**
	 * Raw list. The proxy rebuilds its elements with its own class loader and returns null if the
	 * service sent a null list.
	 */
	public List getSpeakers() throws RemoteException;

	public double getVolume() throws RemoteException;

	/**
	 * Crosses the boundary as an int, 1 for true and 0 for false.
	 */
	public boolean reconnectLastSpeakers() throws RemoteException;

	public boolean isStreaming() throws RemoteException;

	public void removeListener(AllStreamServiceListener listener, int listenerId)
			throws RemoteException;

	public void stopServer() throws RemoteException;

	public void setSpeakerVolume(SpeakerKey speaker, double volume)
			throws RemoteException;

	public void setVolume(double volume) throws RemoteException;

	public void restartDlnaServer() throws RemoteException;

	public void restartDiscovery() throws RemoteException;
}
