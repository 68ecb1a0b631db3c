// Stand-in for the VPN engine's status hub (connection states, logs and byte counts).
package d.a.a.h;

import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class x {

    public interface d_2 {
        void a(String state, String logmessage, int localizedResId, d.a.a.h.d_2 clientReason, Intent intent);

        void b(String log);
    }

    public interface a_2 {
        void a(long in, long out, long diffIn, long diffOut);
    }

    private static final List<d_2> states = new CopyOnWriteArrayList<>();
    private static final List<a_2> counts = new CopyOnWriteArrayList<>();

    public static void a(d_2 listener) {
        ((CopyOnWriteArrayList<d_2>) states).addIfAbsent(listener);
    }

    public static void b(d_2 listener) {
        states.remove(listener);
    }

    public static void a(a_2 listener) {
        ((CopyOnWriteArrayList<a_2>) counts).addIfAbsent(listener);
    }

    public static void b(a_2 listener) {
        counts.remove(listener);
    }

    public static void a(String state, String message) {
        Log.i("VpnStatus", state + " " + message);
        d.a.a.h.d_2 level = d.a.a.h.d_2.a(state);
        for (d_2 l : states) l.a(state, message, 0, level, null);
    }

    public static void a(Exception e) {
        Log.w("VpnStatus", e);
        for (d_2 l : states) l.b(String.valueOf(e));
    }

    /** Byte totals since the tunnel opened and the change since the last report. */
    public static void a(long in, long out, long diffIn, long diffOut) {
        for (a_2 l : counts) l.a(in, out, diffIn, diffOut);
    }
}
