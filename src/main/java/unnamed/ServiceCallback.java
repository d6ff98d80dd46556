/*
 * Binder interface through which events go back to a client. The stub answers the descriptor query
 * with its descriptor, and on transaction 1 it unpacks an int and two strings into onEvent.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceCallback extends IInterface {
    void onEvent(int event, String action, String path);

    public static abstract class ServiceCallbackStub extends Binder implements ServiceCallback {
        public static final String descriptor = Constants.callbackDescriptor();

        public ServiceCallbackStub() {
            // Registering under the descriptor lets queryLocalInterface return this object
            // directly to callers in the same process.
            attachInterface(this, descriptor);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the interface descriptor request
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // enforceInterface checks the caller's interface token. The reads must follow the
                // sender's write order: int, string, string.
                data.enforceInterface(descriptor);
                onEvent(data.readInt(), data.readString(), data.readString());
                return true;
            }
        }
    }
}
