// Stand-in for the VPN engine's connection profile.
package d.a.a;

import java.util.UUID;

public class f_2 {
    public String c_4;
    public String A;
    public String z;
    public UUID p0 = UUID.randomUUID();
    public String host;
    public int port = 1194;
    public String proto = "udp";
}
