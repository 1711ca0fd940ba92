/*
 * Client side of a Binder interface that asks a remote service for an advertising identifier and
 * sends it a limit-tracking flag. asInterface turns an IBinder into an AdvertisingIdService. It
 * gives back the service's own object when that object lives in this process, and otherwise wraps
 * the binder in a proxy. Each proxy call packs the interface token and arguments into a Parcel,
 * runs a numbered transaction and unpacks the reply. It falls back to a shared default
 * implementation only when the transaction reports it was not handled and a default is set.
 */
package ads.identifier;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {

    /**
     * Returns the AdvertisingId assigned to the device.
     */
    String getId() throws RemoteException;

    /**
     * Sends a flag to the service and returns its boolean reply.
     */
    boolean limitTracking(boolean limitAdTracking) throws RemoteException;

    abstract class AdvertisingIdStub extends Binder implements AdvertisingIdService {

        /**
         * Retrieve an instance of the interface.
         *
         * @param obj The Binder token used to communicate.
         * @return An instance of the AdvertisingIdService.
         */
        public static AdvertisingIdService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns an object only when the binder was created in this
            // process for this exact descriptor; the instanceof check also guards against another
            // IInterface registered under it.
            IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.ads.identifier" +
                    ".internal.IAdvertisingIdService");
            if (iInterface != null && iInterface instanceof AdvertisingIdService) {
                return (AdvertisingIdService) iInterface;
            } else {
                return new AdvertisingIdProxy(obj);
            }
        }

        public static AdvertisingIdService getDefaultImpl() {
            return AdvertisingIdProxy.defaultImpl;
        }

        private static class AdvertisingIdProxy implements AdvertisingIdService {
            private IBinder remote;
            /**
             * Stays null unless assigned elsewhere; while it is null, an unhandled transaction is
             * not redirected and the reply is read anyway.
             */
            public static AdvertisingIdService defaultImpl;

            AdvertisingIdProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The receiving side checks this token before reading any arguments, so it
                    // must match the descriptor the service was registered with.
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    // Transaction code 1 selects getId on the remote side; flag 0 makes the call
                    // synchronous, so reply is filled when transact returns.
                    boolean transactSuccess = remote.transact(1, data, reply, 0);
                    if (!transactSuccess && AdvertisingIdStub.getDefaultImpl() != null) {
                        return AdvertisingIdStub.getDefaultImpl().getId();
                    } else {
                        // readException rethrows any exception the service wrote into the reply,
                        // so the string is read only after a successful call.
                        reply.readException();
                        return reply.readString();
                    }
                } finally {
                    // Both parcels go back to the pool on every path, including the delegated and
                    // exception paths.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public boolean limitTracking(boolean limitAdTracking) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal" +
                            ".IAdvertisingIdService");
                    // The flag travels as int 1 or 0, and the reply is decoded the same way, with
                    // any nonzero int read as true.
                    data.writeInt(limitAdTracking ? 1 : 0);
                    boolean transactSuccess = remote.transact(2, data, reply, 0);
                    if (!transactSuccess && AdvertisingIdStub.getDefaultImpl() != null) {
                        return AdvertisingIdStub.getDefaultImpl().limitTracking(limitAdTracking);
                    } else {
                        reply.readException();
                        return reply.readInt() != 0;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
