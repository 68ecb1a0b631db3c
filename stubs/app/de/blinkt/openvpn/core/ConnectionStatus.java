// Stand-in for the VPN engine's connection level.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    /**
     * ics-openvpn has more levels, named LEVEL_CONNECTED and so on.
     */
    CONNECTED, CONNECTING, NOT_CONNECTED, AUTH_FAILED;

    public static ConnectionStatus forState(String state) {
        if (state.equals("CONNECTED")) return CONNECTED;
        if (state.equals("AUTH_FAILED")) return AUTH_FAILED;
        if (state.equals("NOPROCESS") || state.equals("EXITING") || state.contains("CANCELLED")
                || state.contains("STOPPED")) return NOT_CONNECTED;
        return CONNECTING;
    }
}
