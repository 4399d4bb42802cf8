/*
 * Stand-in for the box: the networked relay/sensor device that the app drives over HTTP. It is no
 * copy of the device's firmware; it serves the pages the app reads (/index.htm, /rio.html, /rc.html,
 * /x10.html, /therm.html) with Basic auth on 127.0.0.1, keeps the box's state in memory, and the
 * commands in the query strings change that state.
 *
 * Alone:      java stubs/W7Device.java <port> <user> <password> [inputs, e.g. 1010]
 * In-process: new W7Device(0, user, password, "1010"), then port() and stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class W7Device {
    public String sVersion = "2.1";          // firmware version; "" for firmware that does not report it
    public String sId = "W7A1B2C3";
    public final String[] asRelayLabel = {"Pump", "Heater", "Lights", "Fan"};
    public final char[] acRelaySide = {'A', 'A', 'A', 'A'};
    public final String[] asInputLabel = {"Door", "Window", "Motion", "Water"};
    public final boolean[] abInputOn = new boolean[4];
    public final String[] asRfName = {"Porch", "Garage", "Hall", "Pool", "Gate", "Shed"};
    public final int[] aiRfUnit = {0, 1, 2, 3, 4, 5};
    public final Map<Integer, Boolean> mapRfUnitOn = new HashMap<>();
    public final List<String[]> alsX10 = new ArrayList<>();   // label, house, unit
    public String sLastX10 = "";                               // last command: h=..&u=..&c=..
    public final String[] asSensorName = {"Living", "Attic", "Garden"};
    public final String[] asSensorTemp = {"70.5", "88.2", "55.0"};
    public final String[] asSensorHum = {"40", "22", "71"};
    public final String[] asSensorId = {"5A01", "5A02", "5A03"};
    public final String[] asSensorBat = {"OK", "OK", "LOW"};
    public final long[] alSensorEpoch = new long[3];
    public String sInternalTemp = "72.1F";

    private final HttpServer server;
    private final String sAuth;

    public W7Device(int iPort, String sUser, String sPass, String sInputs) throws IOException {
        sAuth = "Basic " + Base64.getEncoder().encodeToString((sUser + ":" + sPass).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 4 && i < sInputs.length(); i++) {
            abInputOn[i] = sInputs.charAt(i) == '1';
        }
        alsX10.add(new String[]{"Lamp", "A", "3"});
        alsX10.add(new String[]{"Coffee", "B", "1"});
        alsX10.add(new String[]{"Porch Light", "C", "12"});
        long lNow = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 3; i++) {
            alSensorEpoch[i] = lNow - 60 * i;   // when each sensor was last read
        }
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
        String sPage;
        int iCode = 200;
        if (!sAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"WebIO\"");
            iCode = 401;
            sPage = "<html><body>401 Unauthorized</body></html>";
        } else {
            Map<String, String> q = query(ex.getRequestURI().getQuery());
            switch (ex.getRequestURI().getPath()) {
                case "/":
                case "/index.htm": sPage = index(); break;
                case "/rio.html": sPage = rio(q); break;
                case "/rc.html": sPage = rc(q); break;
                case "/x10.html": sPage = x10(q); break;
                case "/therm.html": sPage = therm(); break;
                default:
                    iCode = 404;
                    sPage = "<html><body>404 Not Found</body></html>";
            }
        }
        byte[] ab = sPage.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html");
        ex.sendResponseHeaders(iCode, ab.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(ab);
        }
    }

    private static Map<String, String> query(String s) {
        Map<String, String> q = new HashMap<>();
        if (s != null) {
            for (String sPair : s.split("&")) {
                int x = sPair.indexOf('=');
                if (x > 0) q.put(sPair.substring(0, x), sPair.substring(x + 1));
            }
        }
        return q;
    }

    private static String head(String sTitle, String sExtra) {
        return "<html>\n<head><title>" + sTitle + "</title>" + sExtra + "</head>\n<body>\n";
    }

    private synchronized String index() {
        String sComment = sVersion.isEmpty() ? "" : "<!-- W7V=" + sVersion + " W7ID=" + sId + "-->";
        return head("WebIO", sComment) + "<h2>WebIO</h2>\n<p>ID " + sId + "</p>\n</body></html>\n";
    }

    private synchronized String rio(Map<String, String> q) {
        String sR = q.get("r"), sS = q.get("s");
        if (sR != null && sR.matches("[1-4]") && ("A".equals(sS) || "B".equals(sS))) {
            acRelaySide[Integer.parseInt(sR) - 1] = sS.charAt(0);
        }
        StringBuilder sb = new StringBuilder(head("WebIO Relays", ""));
        sb.append("<h2>WebIO Relay Control</h2>\n<table>\n");
        for (int i = 0; i < 4; i++) {
            int n = i + 1;
            boolean bA = acRelaySide[i] == 'A';
            sb.append("<tr><td>").append(n).append("</td><td width=\"120\">").append(asRelayLabel[i]).append("</td>")
              .append("<td><a href=\"rio.html?r=").append(n).append("&s=A\">A ").append(bA ? "on" : "off").append("</a></td>")
              .append("<td><a href=\"rio.html?r=").append(n).append("&s=B\">B ").append(bA ? "off" : "on").append("</a></td></tr>\n");
        }
        sb.append("</table>\n<h2>WebIO Inputs States</h2>\n<table>\n");
        for (int i = 0; i < 4; i++) {
            sb.append("<tr><td>").append(i + 1).append("</td><td><div class=\"").append(abInputOn[i] ? "ledOn" : "ledOff")
              .append("\"> &nbsp; </div></td><td width=\"100%\">").append(asInputLabel[i]).append("</td></tr>\n");
        }
        return sb.append("</table>\n</body></html>\n").toString();
    }

    private synchronized String rc(Map<String, String> q) {
        String sUnit = q.get("rcunit"), sCmd = q.get("rccmd");
        if (sUnit != null && sUnit.matches("\\d+") && Integer.parseInt(sUnit) <= 26 && ("1".equals(sCmd) || "2".equals(sCmd))) {
            mapRfUnitOn.put(Integer.parseInt(sUnit), "2".equals(sCmd));
        }
        StringBuilder sb = new StringBuilder(head("WebIO Wireless", ""));
        sb.append("<h2>Wireless Device Control</h2>\n<table>\n<tbody>\n");
        for (int i = 0; i < 6; i++) {
            int u = aiRfUnit[i];
            sb.append("<tr id=\"rc").append(i + 1).append("\"><td>").append(i + 1).append("</td><td>").append(asRfName[i]).append("</td>")
              .append("<td><a href=\"rc.html?rcunit=").append(u).append("&rccmd=1\">Off</a></td>")
              .append("<td><a href=\"rc.html?rcunit=").append(u).append("&rccmd=2\">On</a></td>")
              .append("<td>").append(mapRfUnitOn.getOrDefault(u, false) ? "on" : "off").append("</td></tr>\n");
        }
        return sb.append("</tbody>\n</table>\n<a href=\"/rcset.html\">Setup</a>\n</body></html>\n").toString();
    }

    private synchronized String x10(Map<String, String> q) {
        if (q.containsKey("h") && q.containsKey("u") && q.containsKey("c")) {
            sLastX10 = "h=" + q.get("h") + "&u=" + q.get("u") + "&c=" + q.get("c");
        }
        StringBuilder sb = new StringBuilder(head("WebIO X10", ""));
        sb.append("<h2>WebIO X10 Interface</h2>\n<table>\n<tbody>\n");
        for (String[] as : alsX10) {
            String sAddr = "x10.html?h=" + as[1] + "&u=" + as[2] + "&c=";
            sb.append("<tr><td>").append(as[0]).append("</td><td><a href=\"").append(sAddr).append("2\">On</a> <a href=\"")
              .append(sAddr).append("1\">Off</a></td></tr>\n");
        }
        return sb.append("</tbody>\n</table>\n<p>Last command: ").append(sLastX10).append("</p>\n</body></html>\n").toString();
    }

    private synchronized String therm() {
        StringBuilder sb = new StringBuilder(head("WebIO Temperature", ""));
        sb.append("<h2>WebIO Temperature</h2>\n<table>\n<tbody>\n");
        for (int i = 0; i < 3; i++) {
            sb.append(i == 1 ? "<tr class=\"alt\">" : "<tr>").append("<td>").append(i + 1).append("</td><td>").append(asSensorName[i])
              .append("</td><td>").append(asSensorTemp[i]).append("</td><td>").append(asSensorHum[i]).append("</td><td>")
              .append(asSensorId[i]).append("</td><td>").append(asSensorBat[i]).append("</td><td id=\"t").append(i).append("\">")
              .append(alSensorEpoch[i]).append("</td></tr>\n");
        }
        return sb.append("</tbody>\n</table>\n</br>Internal Temperature: ").append(sInternalTemp).append("</br></body></html>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        W7Device dev = new W7Device(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "0000");
        System.out.println("W7Device (stand-in for the box) on 127.0.0.1:" + dev.port());
    }
}
