/*
 * Client side of a Binder interface named by the descriptor string it writes. asInterface turns an
 * IBinder into an IOpenID, and Proxy.G sends three strings in transaction 1 and returns the string
 * reply.
 */
package openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenID extends IInterface {

    public static abstract class Stub extends Binder implements IOpenID {
        static class Proxy implements IOpenID {
            public IBinder a;

            public Proxy(IBinder binder) {
                this.a = binder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.a;
            }

            /**
             * Writes the descriptor and then the three arguments in order; the remote side must
             * read them in that same order.
             */
            public String G(String first, String second, String third) throws RemoteException {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeString(third);
                    this.a.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote, before the result is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    // Both parcels go back to the pool even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        public static IOpenID asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
            // A local object of this type means same-process use and is returned directly;
            // otherwise calls go through a new Proxy.
            if (localInterface == null || !(localInterface instanceof IOpenID)) {
                return new Proxy(binder);
            }
            return (IOpenID) localInterface;
        }
    }
}
