// Stand-in for the update server that hands out VPN profile files.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    private volatile String fileName;
    private volatile byte[] content;
    private volatile int status = 200;
    public volatile int downloads;

    /** The profile file to send; a null name sends it without Content-Disposition; null content answers 404. */
    public void offer(String fileName, String content) {
        this.fileName = fileName;
        this.content = content == null ? null : content.getBytes(StandardCharsets.UTF_8);
    }

    /** Status to answer with instead of 200 (e.g. 404, 500); 200 restores normal service. */
    public void status(int status) {
        this.status = status;
    }

    void handle(HttpExchange ex) throws IOException {
        byte[] body = content;
        String name = fileName;
        if (!ex.getRequestMethod().equals("GET") || !ex.getRequestURI().getPath().equals("/api/Services/V1/downloadVpnFile")) {
            StubServers.reply(ex, 404, null, null);
        } else if (status != 200 || body == null) {
            StubServers.reply(ex, status != 200 ? status : 404, null, null);
        } else {
            downloads++;
            if (name != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
            StubServers.reply(ex, 200, "application/octet-stream", body);
        }
    }
}
