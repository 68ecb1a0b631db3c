// Stand-in for the VPN engine's service: the "tunnel" is a plain TCP connection to the profile's remote.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import b.q.v;
import de.blinkt.openvpn.VpnProfile;
import vpn.data.QuotaManager;
import vpn.data.QuotaPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

public class CHOMARVPNService extends VpnService {

    /** How often byte counts are reported: MainActivity halves each difference into a per-second speed. */
    static final long REPORT_MILLIS = 2000;

    private Tunnel tunnel;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            stopTunnel();
            VpnStatus.updateStateString("NOPROCESS", "Stopped");
        }
    };

    /** The extra naming the profile UUID, as the app's launcher sends it. */
    public static String profileExtra(Context context) {
        return context.getPackageName() + ".shortcutProfileUUID";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(profileExtra(this));
        VpnProfile profile = uuid == null ? null : ProfileManager.getInstance(this).profiles.get(uuid);
        stopTunnel();
        if (profile == null || profile.host == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile " + uuid);
            return START_NOT_STICKY;
        }
        Tunnel t = new Tunnel(profile);
        synchronized (this) {
            tunnel = t;
        }
        VpnStatus.updateStateString("CONNECTING", profile.host + ":" + profile.port);
        t.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if ((getPackageName() + ".START_SERVICE").equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        if (stopTunnel()) VpnStatus.updateStateString("NOPROCESS", "Service destroyed");
        super.onDestroy();
    }

    /** Ends the current tunnel quietly; true when one was running. */
    private boolean stopTunnel() {
        Tunnel t;
        synchronized (this) {
            t = tunnel;
            tunnel = null;
        }
        return t != null && t.end();
    }

    /** A byte count for people: "B", "kB", "MB", "GB" (1024 base), or as a speed in bits per second (1000 base). */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        // The res argument is never read, and the unit names are fixed English strings, whereas
        // OpenVPN for Android's humanReadableByteCount formats them through res.
        String[] units = speed ? new String[]{"bit/s", "kbit/s", "Mbit/s", "Gbit/s"} : new String[]{"B", "kB", "MB", "GB"};
        int base = speed ? 1000 : 1024;
        double value = speed ? bytes * 8.0 : bytes;
        int i = 0;
        for (; value >= base && i < units.length - 1; i++) value /= base;
        return i == 0 ? (long) value + " " + units[0] : String.format(Locale.US, "%.1f %s", value, units[i]);
    }

    /**
     * No interface is built with VpnService.Builder, so unlike a working VpnService, no device
     * traffic is routed; the thread only connects a socket and reads what the remote sends.
     */
    private class Tunnel extends Thread {
        final VpnProfile profile;
        final Socket socket = new Socket();
        volatile boolean stopped;
        long in, out, lastIn, lastOut;

        Tunnel(VpnProfile profile) {
            super("vpn-tunnel");
            setDaemon(true);
            this.profile = profile;
        }

        /** Closes the socket; true when this call ended it. */
        synchronized boolean end() {
            if (stopped) return false;
            stopped = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return true;
        }

        /** Reports the bytes since the last report; false when the quota says stop. */
        boolean report() {
            // Nothing is written to the socket, so out stays 0; every report gives zero outgoing
            // bytes, and the quota is charged only for bytes read.
            long diffIn = in - lastIn, diffOut = out - lastOut;
            lastIn = in;
            lastOut = out;
            VpnStatus.updateByteCount(in, out, diffIn, diffOut);
            return new QuotaManager(CHOMARVPNService.this).consumeQuota(diffOut, diffIn);
        }

        @Override
        public void run() {
            boolean up = false;
            try {
                socket.connect(new InetSocketAddress(profile.host, profile.port), 10000);
                synchronized (this) {
                    if (stopped) return;
                    up = true;
                    long now = System.currentTimeMillis();
                    QuotaPreferences.getInstance(CHOMARVPNService.this).setConnectionTime(now);
                    v.b(CHOMARVPNService.this).edit().putString("lastConnectedProfile", profile.mUuid.toString()).apply();
                    sendBroadcast(new Intent(getPackageName() + ".connection.time.broadcast")
                            .putExtra(getPackageName() + ".connection.time.broadcast.connectedtime", now));
                    VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.host + ":" + profile.port);
                }
                socket.setSoTimeout(250);
                InputStream is = socket.getInputStream();
                byte[] buf = new byte[8192];
                for (long next = System.currentTimeMillis() + REPORT_MILLIS; ; ) {
                    int n;
                    try {
                        n = is.read(buf);
                    } catch (SocketTimeoutException e) {
                        n = 0;
                    }
                    if (n < 0) break;
                    in += n;
                    if (System.currentTimeMillis() >= next) {
                        next = System.currentTimeMillis() + REPORT_MILLIS;
                        if (!report()) {
                            end();
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                if (!stopped) VpnStatus.logException(e);
            }
            // the remote closed or could not be reached: count what is left, then stop
            if (!stopped && (!up || report()) && end()) VpnStatus.updateStateString("NOPROCESS", "Connection closed");
            else end();
        }
    }
}
