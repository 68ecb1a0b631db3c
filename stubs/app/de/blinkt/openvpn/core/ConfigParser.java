// Stand-in for the VPN engine's OpenVPN config parser (reads only remote, port and proto).
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final List<String[]> remotes = new ArrayList<>();
    private String port = "1194";
    private String proto = "udp";

    public void parseConfig(BufferedReader reader) throws IOException {
        String block = null;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (block != null) {
                if (line.equalsIgnoreCase("</" + block + ">")) block = null;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                block = line.substring(1, line.length() - 1);
                continue;
            }
            String[] w = line.split("\\s+");
            if (w[0].equals("remote") && w.length > 1) remotes.add(w);
            else if (w[0].equals("port") && w.length > 1) port = w[1];
            else if (w[0].equals("proto") && w.length > 1) proto = w[1];
        }
    }

    /** The first remote with a valid port; "tcp", "tcp-client", "tcp4"... count as tcp, the rest as udp. */
    public VpnProfile convertProfile() throws ConfigParseError {
        // Only the first usable remote becomes the profile, whereas the library's parser turns
        // each remote line into its own connection entry of the profile.
        for (String[] w : remotes) {
            try {
                int p = Integer.parseInt(w.length > 2 ? w[2] : port);
                if (p < 1 || p > 65535) continue;
                VpnProfile profile = new VpnProfile();
                profile.host = w[1];
                profile.port = p;
                profile.proto = (w.length > 3 ? w[3] : proto).startsWith("tcp") ? "tcp" : "udp";
                return profile;
            } catch (NumberFormatException e) {
                // try the next remote
            }
        }
        throw new ConfigParseError("No usable remote in the config");
    }
}
