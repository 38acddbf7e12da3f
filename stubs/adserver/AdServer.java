// Stand-in for the ad server: a plain HTTP server on 127.0.0.1 that answers the plug-in's ad
// request from a data file, serves a file for app downloads and records every hit (exposure and
// video reports, clicks, custom pings). The data file is a JSON array of ads; "${server}" in it
// stands for this server's address.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdServer {
    /** Size of the file served for app downloads. */
    static final int DOWNLOAD_SIZE = 64 * 1024;

    private final File dataFile;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> hits = new ArrayList<>();
    private boolean printHits;

    public AdServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, as "path?query". */
    public synchronized List<String> hits() {
        return new ArrayList<>(hits);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String hit = query == null ? path : path + "?" + query;
        synchronized (this) {
            hits.add(hit);
        }
        if (printHits) {
            System.out.println("ad server: " + exchange.getRequestMethod() + " " + hit);
        }
        try {
            if (path.equals("/ads")) {
                send(exchange, 200, ads(query(query)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/download/")) {
                send(exchange, 200, new byte[DOWNLOAD_SIZE]);
            } else {
                send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first "count" ads of the data file, under data.<posid>.list. */
    private String ads(Map<String, String> params) throws Exception {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONArray all = new JSONArray(text.replace("${server}", address()));
        int count = Integer.parseInt(params.get("count"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length() && i < count; i++) {
            list.put(all.get(i));
        }
        JSONObject data = new JSONObject().put(params.get("posid"), new JSONObject().put("list", list));
        return new JSONObject().put("data", data).toString();
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone: AdServer DATA_FILE [PORT]. */
    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.printHits = true;
        server.start();
        System.out.println("ad server at " + server.address());
    }
}
