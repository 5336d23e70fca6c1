/*
 * Callback contract a stream service uses to report stream start and stop, volume changes, and
 * speakers appearing, disappearing or changing active state, plus the Binder plumbing that carries
 * those calls between processes. A caller turns an IBinder into a listener with asInterface, which
 * hands back the local object when the binder lives in the same process and a proxy otherwise. The
 * proxy packs each call into a Parcel under a fixed transaction code, and the stub's onTransact
 * unpacks it under the same code and dispatches to the abstract method a receiver implements.
 * Codes and argument order must match exactly on both sides.
 */
package com.brilarix.airtunes.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AllStreamServiceListener extends IInterface {

    void onStreamStopped() throws RemoteException;

    /**
     * The volume is sent as a raw double with no range check on either side.
     */
    void onVolumeChanged(double volume) throws RemoteException;

    void onSpeakerFound(SpeakerState speakerState) throws RemoteException;

    void onSpeakerLost(SpeakerKey speakerKey) throws RemoteException;

    void onSpeakerActiveChanged(SpeakerKey speakerKey, boolean active) throws RemoteException;

    void onStreamStarted() throws RemoteException;

    /**
     * Receivers extend this class and implement the six callbacks; the constructor registers this
     * object under the descriptor so that queryLocalInterface can find it within the same process.
     */
    abstract class AllStreamServiceListenerStub extends Binder implements AllStreamServiceListener {

        private static final class AllStreamServiceListenerProxy implements AllStreamServiceListener {
            private IBinder remote;

            AllStreamServiceListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final void onStreamStopped() throws RemoteException {
                // Both parcels come from the shared pool and are recycled in finally, so a
                // RemoteException from transact does not leak them.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The receiving side checks this token with enforceInterface and rejects a
                    // mismatch before any argument is read.
                    data.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    this.remote.transact(5, data, reply, 0);
                    // Rethrows on this side any exception the receiver reported through the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onVolumeChanged(double volume) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    data.writeDouble(volume);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onSpeakerFound(SpeakerState speakerState) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    // A leading int of 1 or 0 marks whether a SpeakerState follows, which lets
                    // null cross the boundary; case 1 in onTransact reads the same marker before
                    // calling CREATOR.
                    if (speakerState != null) {
                        data.writeInt(1);
                        speakerState.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onSpeakerLost(SpeakerKey speakerKey) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (speakerKey != null) {
                        data.writeInt(1);
                        speakerKey.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onSpeakerActiveChanged(SpeakerKey speakerKey, boolean active) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (speakerKey != null) {
                        data.writeInt(1);
                        speakerKey.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The boolean goes on the wire as an int after the optional key; for example,
                    // a null key with active true is written as 0 and then 1.
                    data.writeInt(active ? 1 : 0);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void onStreamStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public AllStreamServiceListenerStub() {
            attachInterface(this, "com.brilarix.airtunes.android.AllStreamServiceListener");
        }

        /**
         * Returns null for a null binder, the same object when the binder is local and implements
         * this interface, and otherwise a new proxy wrapping the binder.
         */
        public static AllStreamServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
            return (iin == null || !(iin instanceof AllStreamServiceListener)) ? new AllStreamServiceListenerProxy(obj) : (AllStreamServiceListener) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads arguments in exactly the order the proxy wrote them and writes a
         * no-exception header so the proxy's readException passes; returning true tells Binder the
         * code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    SpeakerState speakerState;
                    data.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (data.readInt() != 0) {
                        speakerState = SpeakerState.CREATOR.createFromParcel(data);
                    } else {
                        speakerState = null;
                    }
                    onSpeakerFound(speakerState);
                    reply.writeNoException();
                    return true;
                case 2:
                    SpeakerKey speakerKey;
                    data.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (data.readInt() != 0) {
                        speakerKey = SpeakerKey.CREATOR.createFromParcel(data);
                    } else {
                        speakerKey = null;
                    }
                    onSpeakerLost(speakerKey);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    onVolumeChanged(data.readDouble());
                    reply.writeNoException();
                    return true;
                case 4:
                    SpeakerKey speakerKey2;
                    data.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (data.readInt() != 0) {
                        speakerKey2 = SpeakerKey.CREATOR.createFromParcel(data);
                    } else {
                        speakerKey2 = null;
                    }
                    // The key is read before the flag, matching the proxy; reading them in the
                    // other order would misparse the parcel.
                    onSpeakerActiveChanged(speakerKey2, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    onStreamStopped();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    onStreamStarted();
                    reply.writeNoException();
                    return true;
                // Answers the framework's descriptor query with the interface name; no token is
                // enforced for this code.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.brilarix.airtunes.android.AllStreamServiceListener");
                    return true;
                // Unknown codes fall through to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
