/*
 * Binder interface for the driver app's service, with a Stub for the receiving side and a Proxy
 * for callers. Proxy writes the interface token and then the arguments in a fixed order, and
 * onTransact reads them back in the same order. initDevice also carries an ItronCallback binder,
 * which the Stub side wraps through ItronCallback.Stub.asInterface, and returns an int read from
 * the reply. The transaction codes and DESCRIPTOR must be identical on both sides, or
 * enforceInterface rejects the call or the wrong method runs.
 */
package itron.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the Itron driver app's service. initDevice runs one JSON command and
 * answers through the callback; it returns 0 when the command was taken.
 */
public interface ItronServiceApi extends IInterface {
    int initDevice(String applicationId, String command, ItronCallback callback) throws RemoteException;

    void setDriverSettings(String settings) throws RemoteException;

    abstract class Stub extends Binder implements ItronServiceApi {
        public static final String DESCRIPTOR = "com.itron.wh.androiddriver.service.aidl.IItronServiceApi";
        /**
         * The codes follow the order of the methods: initDevice is the first call code and
         * setDriverSettings the next one. Reordering them breaks compatibility with the other
         * side.
         */
        static final int TRANSACTION_initDevice = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setDriverSettings = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_initDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String applicationId = data.readString();
                    String command = data.readString();
                    // The reads must follow the Proxy's write order: application id, command, then
                    // the callback binder. A callback in this process is used directly and a
                    // remote one through ItronCallback.Proxy, and a null binder stays null.
                    int result = initDevice(applicationId, command, ItronCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // writeNoException comes before the int, because Proxy calls readException
                    // first and then readInt.
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setDriverSettings:
                    data.enforceInterface(DESCRIPTOR);
                    setDriverSettings(data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements ItronServiceApi {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int initDevice(String applicationId, String command, ItronCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(applicationId);
                    data.writeString(command);
                    // A null callback is sent as a null binder, which the Stub side turns back
                    // into null.
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    // Flags 0 make this a two-way call that waits for the reply parcel.
                    remote.transact(TRANSACTION_initDevice, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDriverSettings(String settings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(settings);
                    remote.transact(TRANSACTION_setDriverSettings, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
