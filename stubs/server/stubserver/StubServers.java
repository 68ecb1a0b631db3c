// Stands in for the internet: a CONNECT proxy to one TLS server playing update.example and licenses.example, plus the VPN server end.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    public final UpdateServer update = new UpdateServer();
    public final LicenseServer licenses = new LicenseServer();
    public final VpnEnd vpn;
    public final HttpsServer https;
    public final ServerSocket proxy;

    /** Starts every server on free loopback ports and points https.proxyHost/Port at the proxy. */
    public static StubServers start() throws Exception {
        return new StubServers();
    }

    private StubServers() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/stub-tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(StubServers::daemon));
        https.createContext("/", this::handle);
        https.start();
        vpn = new VpnEnd();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptProxy).start();
        update.offer("stub.ovpn", vpnProfile());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** An OpenVPN profile whose remote is the VPN server end. */
    public String vpnProfile() {
        return "client\ndev tun\nproto tcp\nremote 127.0.0.1 " + vpn.port() + "\n";
    }

    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        closeQuietly(proxy);
        https.stop(0);
        vpn.stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        try {
            if (host.equals("update.example")) update.handle(ex);
            else if (host.equals("licenses.example")) licenses.handle(ex);
            else reply(ex, 404, null, null);
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) ex.getResponseBody().write(body);
    }

    private void acceptProxy() {
        while (!proxy.isClosed()) {
            try {
                Socket s = proxy.accept();
                daemon(() -> tunnel(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // Reads the request head byte by byte (so no TLS byte is swallowed), then pipes both ways.
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0 || head.length() > 8192) throw new IOException("bad request head");
                head.append((char) b);
            }
            String line = head.substring(0, head.indexOf("\r\n"));
            OutputStream out = client.getOutputStream();
            if (!line.matches("CONNECT (update|licenses)\\.example:443 HTTP/1\\.[01]")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon(() -> pipe(server, client)).start();
            pipe(client, server);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        closeQuietly(from);
        closeQuietly(to);
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
