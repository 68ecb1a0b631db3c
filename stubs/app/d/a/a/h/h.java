// Stand-in for the VPN engine's service binder interface.
package d.a.a.h;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface h {

    /** Stops the VPN. */
    void a(boolean replace) throws RemoteException;

    abstract class a_2 extends Binder implements h {
        static final String NAME = "d.a.a.h.h";

        public static h a(IBinder binder) {
            if (binder == null || binder instanceof h) return (h) binder;
            return replace -> {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(NAME);
                    data.writeInt(replace ? 1 : 0);
                    binder.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            };
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(NAME);
            a(data.readInt() != 0);
            reply.writeNoException();
            return true;
        }
    }
}
