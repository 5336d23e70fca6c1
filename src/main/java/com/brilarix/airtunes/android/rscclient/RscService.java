/*
 * A Binder interface for the RSC service that declares no methods of its own beyond asBinder.
 * Stub.asInterface returns the local object when the binder is in the same process, and otherwise
 * wraps it in a Proxy holding the remote binder. onTransact answers only the interface-descriptor
 * query and passes every other code to Binder.
 */
package com.brilarix.airtunes.android.rscclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RscService extends IInterface {

    public static abstract class Stub extends Binder implements com.brilarix.airtunes.android.rscclient.RscService {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object within the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static com.brilarix.airtunes.android.rscclient.RscService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof RscService))) {
                return ((RscService) iin);
            }
            // A null binder yields null; a remote binder gets a new Proxy on each call.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the interface query with the descriptor string.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * It must match the name the service side declares, and its package differs from this
         * interface's package.
         */
        private static final String DESCRIPTOR = "com.brilarix.airtunes.android.rsc.RSCService";

        private static final class Proxy implements RscService {

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return mRemote;
            }

            private IBinder mRemote;
        }
    }
}
