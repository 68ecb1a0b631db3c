// Stand-in for the VPN engine's connection profile.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public UUID mUuid = UUID.randomUUID();
    public String host;
    public int port = 1194;
    public String proto = "udp";
}
