/*
 * Stand-in for the room's Wi-Fi router (a device): a plain HTTP server on 127.0.0.1 that answers
 * the web admin forms com.fenteria.router posts to (/boafrm/*.htm), checks HTTP basic auth, and
 * keeps every form field it was sent. Point the app at it with -Dktvbox.routerAddr=127.0.0.1:18080.
 * Run: java standin.router.RouterStandIn [port] [user] [password]   (defaults 18080 admin admin)
 */
package standin.router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouterStandIn {
    private final int port;
    private final String auth;
    private final Map<String, String> settings = new HashMap<>();
    private final List<String> forms = new ArrayList<>();
    private HttpServer server;

    public RouterStandIn(int port, String user, String password) {
        this.port = port;
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The last value the router was sent for a form field, e.g. "ssid0". */
    public synchronized String get(String field) {
        return settings.get(field);
    }

    /** Paths of the forms posted so far, in order. */
    public synchronized List<String> getForms() {
        return new ArrayList<>(forms);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String body;
        if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            body = "<html><body>401 Unauthorized</body></html>";
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"router\"");
        } else if (!ex.getRequestURI().getPath().startsWith("/boafrm/")) {
            code = 404;
            body = "<html><body>404 Not Found</body></html>";
        } else {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            synchronized (this) {
                forms.add(ex.getRequestURI().getPath());
                for (String pair : buf.toString("UTF-8").split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        settings.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            code = 200;
            body = "<html><body>Change setting successfully!</body></html>";
        }
        byte[] out = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        RouterStandIn router = new RouterStandIn(port, args.length > 1 ? args[1] : "admin",
                args.length > 2 ? args[2] : "admin");
        router.start();
        System.out.println("router stand-in on http://127.0.0.1:" + port);
    }
}
