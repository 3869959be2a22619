/*
 * Stand-in for the product's update server, which cannot be had. Run it with
 *   java stubs/UpdateServer.java <port> <apkDir>
 * and point R.string.update_server_url at http://127.0.0.1:<port>/.
 *
 * GET /version                   {"version":"<newest>","code":200,"important":0|1}, the newest
 *                                version among the files notify-sync-<version>.apk in apkDir
 *                                (parts compared as numbers split on '.'); 404 with code 404
 *                                when there is none.
 * GET /notify-sync-<version>.apk that file.
 *
 * "important" is 1 when a marker file notify-sync-<version>.important lies beside the APK (the app
 * then forces the update dialog), else 0. The folder is read again on every request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    static final Pattern APK = Pattern.compile("notify-sync-([0-9][0-9A-Za-z.]*)\\.apk");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("UpdateServer on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
    }

    static void handle(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/version")) {
            String newest = newestVersion(dir);
            if (newest == null) {
                send(exchange, 404, "application/json",
                        "{\"version\":\"\",\"code\":404,\"important\":0}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int important = new File(dir, "notify-sync-" + newest + ".important").exists() ? 1 : 0;
            String json = "{\"version\":\"" + newest + "\",\"code\":200,\"important\":" + important + "}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Only names of the APK pattern are served, so no other file of the folder is reachable.
        String name = path.substring(1);
        File apk = new File(dir, name);
        if (!APK.matcher(name).matches() || !apk.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, apk.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(apk.toPath(), out);
        }
    }

    static String newestVersion(File dir) {
        String newest = null;
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            Matcher m = APK.matcher(file.getName());
            if (file.isFile() && m.matches() && (newest == null || compare(m.group(1), newest) > 0)) {
                newest = m.group(1);
            }
        }
        return newest;
    }

    /** Part by part as numbers; a missing or non-numeric part counts as 0, as in the app. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(part(pa, i), part(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
