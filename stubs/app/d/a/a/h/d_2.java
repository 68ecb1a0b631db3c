// Stand-in for the VPN engine's connection level.
package d.a.a.h;

public enum d_2 {
    CONNECTED, CONNECTING, NOT_CONNECTED, AUTH_FAILED;

    public static d_2 a(String state) {
        if (state.equals("CONNECTED")) return CONNECTED;
        if (state.equals("AUTH_FAILED")) return AUTH_FAILED;
        if (state.equals("NOPROCESS") || state.equals("EXITING") || state.contains("CANCELLED")
                || state.contains("STOPPED")) return NOT_CONNECTED;
        return CONNECTING;
    }
}
