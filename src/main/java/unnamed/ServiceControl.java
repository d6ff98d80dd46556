/*
 * Binder interface for connecting to the service with a numeric key, an app name and a
 * ServiceCallback. asInterface returns the local object when the binder is in this process.
 * Otherwise it wraps the binder in a proxy, whose connect packs the arguments into transaction 1.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceControl extends IInterface {
    void connect(long key, String appName, ServiceCallback callback) throws RemoteException;

    public static abstract class ServiceControlStub extends Binder implements ServiceControl {
        public static final String descriptor = Constants.controlDescriptor();

        public static String getDescriptor() {
            return descriptor;
        }

        public static ServiceControl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(descriptor);
            // No matching local interface means the binder belongs to another process, so calls go
            // through the proxy.
            if (iface == null || !(iface instanceof ServiceControl)) {
                return new ServiceControlStub.ServiceControlProxy(binder);
            }
            return (ServiceControl) iface;
        }

        public static class ServiceControlProxy implements ServiceControl {
            public IBinder remote;

            public ServiceControlProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void connect(long key, String appName, ServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The interface token goes first, so the receiving side's enforceInterface can
                    // check it before reading the long, the string and the binder in this order.
                    data.writeInterfaceToken(ServiceControlStub.getDescriptor());
                    data.writeLong(key);
                    data.writeString(appName);
                    // A null callback is sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 1 is FLAG_ONEWAY: transact returns without waiting, so no reply parcel
                    // is needed.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    // The parcel is recycled whether or not transact throws.
                    data.recycle();
                }
            }
        }
    }
}
