// Stand-in for the VPN engine's service binder interface.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Only stopVPN is declared; ics-openvpn's interface also has protect and userPause.
 */
public interface IOpenVPNServiceInternal {

    /** Stops the VPN. */
    void stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        static final String NAME = "de.blinkt.openvpn.core.IOpenVPNServiceInternal";

        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            if (binder == null || binder instanceof IOpenVPNServiceInternal) return (IOpenVPNServiceInternal) binder;
            return replaceConnection -> {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(NAME);
                    data.writeInt(replaceConnection ? 1 : 0);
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
            stopVPN(data.readInt() != 0);
            reply.writeNoException();
            return true;
        }
    }
}
