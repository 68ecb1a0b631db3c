// Stand-in for the VPN server: a loopback TCP end for the engine's tunnel that sends what a run gives it.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class VpnEnd {
    private final ServerSocket server;
    private volatile Socket current;
    /** Bytes received from the engine over all connections. */
    public final AtomicLong received = new AtomicLong();

    VpnEnd() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StubServers.daemon(this::acceptLoop).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (this) {
                    current = s;
                    notifyAll();
                }
                StubServers.daemon(() -> drain(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void drain(Socket s) {
        byte[] buf = new byte[8192];
        try (InputStream in = s.getInputStream()) {
            for (int n; (n = in.read(buf)) >= 0; ) received.addAndGet(n);
        } catch (IOException ignored) {
        }
    }

    /** Waits up to timeoutMillis for an open tunnel connection; null if none came. */
    public synchronized Socket awaitConnection(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while ((current == null || current.isClosed()) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return current == null || current.isClosed() ? null : current;
    }

    /** Sends count bytes down the current connection (waits up to 5 s for one). */
    public void send(int count) throws IOException, InterruptedException {
        send(new byte[count]);
    }

    public void send(byte[] data) throws IOException, InterruptedException {
        Socket s = awaitConnection(5000);
        if (s == null) throw new IOException("no tunnel connection");
        s.getOutputStream().write(data);
        s.getOutputStream().flush();
    }

    /** Closes the current tunnel connection, as a server hanging up would. */
    public synchronized void closeConnection() {
        StubServers.closeQuietly(current);
        current = null;
    }

    void stop() {
        closeConnection();
        StubServers.closeQuietly(server);
    }
}
