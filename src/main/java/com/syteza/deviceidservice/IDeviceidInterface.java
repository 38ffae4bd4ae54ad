/*
 * Client side of a Binder interface whose single call returns an OAID string from a remote
 * service. asInterface returns the service object itself when the binder is in this process and
 * implements the interface. Otherwise it wraps the binder in Proxy, which marshals each call into
 * a Parcel transaction.
 */
package com.syteza.deviceidservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceidInterface extends IInterface {
    String getOAID() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceidInterface {
        private static class Proxy implements IDeviceidInterface {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Writes the interface descriptor token for the receiving side to check, then makes a
             * blocking call with code 1 and flags 0. readException rethrows any exception from the
             * service before the string is read, and both parcels are recycled in every case.
             */
            public String getOAID() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.syteza.deviceidservice.IDeviceidInterface");
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }



        /**
         * A null binder yields null rather than a proxy.
         */
        public static IDeviceidInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.syteza.deviceidservice.IDeviceidInterface");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IDeviceidInterface)) ? new Proxy(iBinder) : (IDeviceidInterface) queryLocalInterface;
        }
    }
}
