/*
 * Tests the Binder plumbing of IOpenID. RemoteService plays the remote side of the call: it checks
 * the interface token, reads three strings and replies with a result or an exception. asInterface
 * wraps a binder from elsewhere in Stub.Proxy, and the proxy's result or rethrown error comes back
 * through the reply parcel. A binder with a local interface attached is handed back unwrapped.
 */
package openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOpenIDTest {
    private static final String DESCRIPTOR = "com.heytap.openid.IOpenID";

    /** A remote OpenID service: answers call 1 with its three arguments joined, or an error. */
    static class RemoteService extends Binder {
        final boolean fail;

        RemoteService(boolean fail) {
            this.fail = fail;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The token must be read first, because a parcel is read in the order it was written.
            // A mismatch makes enforceInterface throw.
            data.enforceInterface(DESCRIPTOR);
            // The reply joins the transaction code with the three strings in their written order,
            // so "1:pkg/sign/OUID" shows the call arrived as transaction 1 with its arguments in
            // order.
            String answer = code + ":" + data.readString() + "/" + data.readString() + "/" + data.readString();
            if (fail) {
                // writeException writes an exception header, which the reading side's
                // readException turns back into a thrown SecurityException.
                reply.writeException(new SecurityException("denied"));
            } else {
                reply.writeNoException();
                reply.writeString(answer);
            }
            // Returning true marks the transaction as handled, so the reply is delivered.
            return true;
        }
    }

    @Test
    public void callsTheRemoteServiceThroughTheBinder() throws Exception {
        IOpenID openId = IOpenID.Stub.asInterface(new RemoteService(false));
        assertTrue(openId instanceof IOpenID.Stub.Proxy);
        assertEquals("1:pkg/sign/OUID", ((IOpenID.Stub.Proxy) openId).G("pkg", "sign", "OUID"));
    }

    @Test
    public void remoteErrorIsRethrown() {
        IOpenID.Stub.Proxy proxy = (IOpenID.Stub.Proxy) IOpenID.Stub.asInterface(new RemoteService(true));
        assertThrows(SecurityException.class, () -> proxy.G("a", "b", "c"));
    }

    @Test
    public void localInterfaceIsReturnedAsItIsAndNullGivesNull() {
        // attachInterface registers this stub under the descriptor, so asInterface finds it
        // locally and returns the same object without a proxy. A null binder gives null.
        IOpenID.Stub local = new IOpenID.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        local.attachInterface(local, DESCRIPTOR);
        assertSame(local, IOpenID.Stub.asInterface(local));
        assertNull(IOpenID.Stub.asInterface(null));
    }
}
