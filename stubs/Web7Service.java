/*
 * Stand-in for Web7, the cloud service the app asks for the box's current WAN IP and for its
 * temperature history (http://sensors.example/w7mobile/...). It is no copy of that service: it
 * knows the boxes and readings in a small data file (see stubs/web7.csv) and answers the app's two
 * forms. The app reaches it as an HTTP proxy: start its JVM with http.proxyHost=127.0.0.1 and
 * http.proxyPort=<this port>; Java then sends the whole URL, and localhost stays direct.
 *
 * Alone:      java stubs/Web7Service.java <port> stubs/web7.csv
 * In-process: new Web7Service(0, path), then port() and stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Web7Service {
    private final List<String[]> alsBoxes = new ArrayList<>();     // key, w7 id, WAN IP, last heard
    private final List<String[]> alsReadings = new ArrayList<>();  // w7 id, channel, epoch, celsius
    private final HttpServer server;

    public Web7Service(int iPort, Path pathData) throws IOException {
        for (String sLine : Files.readAllLines(pathData, StandardCharsets.UTF_8)) {
            String[] as = sLine.trim().split(",");
            if (as[0].equals("box") && as.length == 5) {
                alsBoxes.add(new String[]{as[1], as[2], as[3], as[4]});
            } else if (as[0].equals("temp") && as.length == 5) {
                alsReadings.add(new String[]{as[1], as[2], as[3], as[4]});
            }
        }
        alsReadings.sort((a, b) -> Long.compare(Long.parseLong(a[2]), Long.parseLong(b[2])));   // oldest first
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String sBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String sPair : sBody.split("&")) {
            int x = sPair.indexOf('=');
            if (x > 0) {
                form.put(URLDecoder.decode(sPair.substring(0, x), "UTF-8"), URLDecoder.decode(sPair.substring(x + 1), "UTF-8"));
            }
        }
        String[] box = null;
        for (String[] as : alsBoxes) {
            if (as[0].equals(form.get("mobilekey")) && as[1].equals(form.get("w7id"))) box = as;
        }
        String sReply;
        int iCode = 200;
        switch (ex.getRequestURI().getPath()) {
            case "/w7mobile/w7getip.php":
                sReply = box == null ? "error=unknown key or id<eol>" : "wanip=" + box[2] + ", dt=" + box[3] + "<eol>";
                break;
            case "/w7mobile/w7gettmp.php":
                StringBuilder sb = new StringBuilder();
                for (String[] as : alsReadings) {
                    if (box != null && as[0].equals(box[1]) && as[1].equals(form.get("channel"))) {
                        sb.append(sb.length() == 0 ? "[" : ",").append("{\"u\":").append(as[2]).append(",\"c\":").append(as[3]).append("}");
                    }
                }
                sReply = "{\"formid\":40,\"data\":" + (sb.length() == 0 ? "null" : sb + "]") + "}";
                break;
            default:
                iCode = 404;
                sReply = "not found";
        }
        byte[] ab = sReply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(iCode, ab.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(ab);
        }
    }

    public static void main(String[] args) throws IOException {
        Web7Service web7 = new Web7Service(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/web7.csv"));
        System.out.println("Web7Service (stand-in for Web7) on 127.0.0.1:" + web7.port());
    }
}
