/*
 * Binder interface for a single callback that carries one string result. Stub is implemented in
 * this process: onTransact unpacks TRANSACTION_onResult and calls onResult. Proxy, which
 * asInterface returns for a binder from another process, writes the interface token and the string
 * into a parcel and transacts. Both sides must agree on DESCRIPTOR and the transaction code for
 * the call to be accepted.
 */
package itron.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback through which the Itron driver app answers a command with its JSON result.
 */
public interface ItronCallback extends IInterface {
    void onResult(String result) throws RemoteException;

    abstract class Stub extends Binder implements ItronCallback {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact,
         * so it must match the other side character for character.
         */
        public static final String DESCRIPTOR = "com.itron.wh.androiddriver.service.aidl.IItronCallback";
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process returns the local object itself, so calls go through no
         * parcel. A null binder gives null.
         */
        public static ItronCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ItronCallback ? (ItronCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Other codes go to Binder, which handles its own built-in transactions and returns
            // false for unknown ones.
            if (code != TRANSACTION_onResult)
                return super.onTransact(code, data, reply, flags);
            // Throws SecurityException when the parcel's token is not DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            onResult(data.readString());
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements ItronCallback {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(result);
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    // Rethrows here any exception that the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // The finally block recycles both parcels whether the transact succeeds or
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
