package com.brilarix.airtunes.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AllStreamServiceListener extends IInterface {

    void onStreamStopped() throws RemoteException;

    void onVolumeChanged(double d) throws RemoteException;

    void onTrackInfo(SpeakerState speakerState) throws RemoteException;

    void onMetadataChanged(SpeakerKey speakerKey) throws RemoteException;

    void onPlaybackStateChanged(SpeakerKey speakerKey, boolean z) throws RemoteException;

    void onStreamStarted() throws RemoteException;

    abstract class AllStreamServiceListenerStub extends Binder implements AllStreamServiceListener {

        private static final class AllStreamServiceListenerProxy implements AllStreamServiceListener {
            private IBinder remote;

            AllStreamServiceListenerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final void onStreamStopped() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    this.remote.transact(5, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void onVolumeChanged(double d) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    obtain.writeDouble(d);
                    this.remote.transact(3, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void onTrackInfo(SpeakerState speakerState) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (speakerState != null) {
                        obtain.writeInt(1);
                        speakerState.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void onMetadataChanged(SpeakerKey speakerKey) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (speakerKey != null) {
                        obtain.writeInt(1);
                        speakerKey.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void onPlaybackStateChanged(SpeakerKey speakerKey, boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (speakerKey != null) {
                        obtain.writeInt(1);
                        speakerKey.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeInt(z ? 1 : 0);
                    this.remote.transact(4, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public final void onStreamStarted() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.brilarix.airtunes.android.AllStreamServiceListener");
                    this.remote.transact(6, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public AllStreamServiceListenerStub() {
            attachInterface(this, "com.brilarix.airtunes.android.AllStreamServiceListener");
        }

        public static AllStreamServiceListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof AllStreamServiceListener)) ? new AllStreamServiceListenerProxy(iBinder) : (AllStreamServiceListener) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case 1:
                    SpeakerState speakerState;
                    parcel.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (parcel.readInt() != 0) {
                        speakerState = SpeakerState.CREATOR.createFromParcel(parcel);
                    } else {
                        speakerState = null;
                    }
                    onTrackInfo(speakerState);
                    parcel2.writeNoException();
                    return true;
                case 2:
                    SpeakerKey speakerKey;
                    parcel.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (parcel.readInt() != 0) {
                        speakerKey = SpeakerKey.CREATOR.createFromParcel(parcel);
                    } else {
                        speakerKey = null;
                    }
                    onMetadataChanged(speakerKey);
                    parcel2.writeNoException();
                    return true;
                case 3:
                    parcel.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    onVolumeChanged(parcel.readDouble());
                    parcel2.writeNoException();
                    return true;
                case 4:
                    SpeakerKey speakerKey2;
                    parcel.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    if (parcel.readInt() != 0) {
                        speakerKey2 = SpeakerKey.CREATOR.createFromParcel(parcel);
                    } else {
                        speakerKey2 = null;
                    }
                    onPlaybackStateChanged(speakerKey2, parcel.readInt() != 0);
                    parcel2.writeNoException();
                    return true;
                case 5:
                    parcel.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    onStreamStopped();
                    parcel2.writeNoException();
                    return true;
                case 6:
                    parcel.enforceInterface("com.brilarix.airtunes.android.AllStreamServiceListener");
                    onStreamStarted();
                    parcel2.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    parcel2.writeString("com.brilarix.airtunes.android.AllStreamServiceListener");
                    return true;
                default:
                    return super.onTransact(i, parcel, parcel2, i2);
            }
        }
    }
}
