// Stand-in for the licence server: reads each licence request and always refuses it.
package stubserver;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer {
    public static class Request {
        public final String method, path, body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    /** Every request received, in order (path includes the query). */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(method, query == null ? path : path + "?" + query, body));
        String answer = null;
        if (method.equals("POST") && path.equals("/api/licenses/v1/CheckLicense")) {
            answer = json(body) ? "{\"LicenseResult\":false}" : "";
        } else if (method.equals("POST") && path.equals("/api/licenses/v1/CheckPurchase")) {
            answer = json(body) ? "{\"PurchaseResult\":false}" : "";
        } else if (method.equals("GET") && path.matches("/api/licenses/v1/[^/]+/SyncLicense") && "appType=11".equals(query)) {
            answer = "{\"LicenseResult\":false}";
        }
        if (answer == null) StubServers.reply(ex, 404, null, null);
        else if (answer.isEmpty()) StubServers.reply(ex, 400, null, null);
        else StubServers.reply(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    // True when the body is a JSON object carrying the app type.
    private static boolean json(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject().has("AppType");
        } catch (RuntimeException e) {
            return false;
        }
    }
}
