// Stand-in for the VPN engine's status hub (connection states, logs and byte counts).
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final CopyOnWriteArrayList<StateListener> states = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> counts = new CopyOnWriteArrayList<>();

    /**
     * Unlike the library, a newly added listener is not called at once with the last known state.
     */
    public static void addStateListener(StateListener listener) {
        states.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        states.remove(listener);
    }

    /**
     * Unlike the library, a newly added listener gets no immediate call with the last byte counts.
     */
    public static void addByteCountListener(ByteCountListener listener) {
        counts.addIfAbsent(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        counts.remove(listener);
    }

    public static void updateStateString(String state, String message) {
        Log.i("VpnStatus", state + " " + message);
        ConnectionStatus level = ConnectionStatus.forState(state);
        for (StateListener l : states) l.updateState(state, message, 0, level, null);
    }

    public static void logException(Exception e) {
        Log.w("VpnStatus", e);
    }

    /** Byte totals since the tunnel opened and the change since the last report. */
    public static void updateByteCount(long in, long out, long diffIn, long diffOut) {
        for (ByteCountListener l : counts) l.updateByteCount(in, out, diffIn, diffOut);
    }
}
