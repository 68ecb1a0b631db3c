// Stand-in for the VPN engine's service: the "tunnel" is a plain TCP connection to the profile's remote.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import b.q.v;
import d.a.a.f_2;
import d.a.a.h.h;
import d.a.a.h.u;
import d.a.a.h.x;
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

    private final h.a_2 binder = new h.a_2() {
        @Override
        public void a(boolean replace) {
            stopTunnel();
            x.a("NOPROCESS", "Stopped");
        }
    };

    /** The extra naming the profile UUID, as the app's launcher sends it. */
    public static String profileExtra(Context context) {
        return context.getPackageName() + ".shortcutProfileUUID";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(profileExtra(this));
        f_2 profile = uuid == null ? null : u.d(this).a.get(uuid);
        stopTunnel();
        if (profile == null || profile.host == null) {
            x.a("NOPROCESS", "No profile " + uuid);
            return START_NOT_STICKY;
        }
        Tunnel t = new Tunnel(profile);
        synchronized (this) {
            tunnel = t;
        }
        x.a("CONNECTING", profile.host + ":" + profile.port);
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
        if (stopTunnel()) x.a("NOPROCESS", "Service destroyed");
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
    public static String a(long bytes, boolean speed, Resources res) {
        String[] units = speed ? new String[]{"bit/s", "kbit/s", "Mbit/s", "Gbit/s"} : new String[]{"B", "kB", "MB", "GB"};
        int base = speed ? 1000 : 1024;
        double value = speed ? bytes * 8.0 : bytes;
        int i = 0;
        for (; value >= base && i < units.length - 1; i++) value /= base;
        return i == 0 ? (long) value + " " + units[0] : String.format(Locale.US, "%.1f %s", value, units[i]);
    }

    private class Tunnel extends Thread {
        final f_2 profile;
        final Socket socket = new Socket();
        volatile boolean stopped;
        long in, out, lastIn, lastOut;

        Tunnel(f_2 profile) {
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
            long diffIn = in - lastIn, diffOut = out - lastOut;
            lastIn = in;
            lastOut = out;
            x.a(in, out, diffIn, diffOut);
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
                    v.b(CHOMARVPNService.this).edit().putString("lastConnectedProfile", profile.p0.toString()).apply();
                    sendBroadcast(new Intent(getPackageName() + ".connection.time.broadcast")
                            .putExtra(getPackageName() + ".connection.time.broadcast.connectedtime", now));
                    x.a("CONNECTED", "Connected to " + profile.host + ":" + profile.port);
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
                if (!stopped) x.a(e);
            }
            // the remote closed or could not be reached: count what is left, then stop
            if (!stopped && (!up || report()) && end()) x.a("NOPROCESS", "Connection closed");
            else end();
        }
    }
}
