/*
 * STAND-IN for the captive-portal check endpoints (a generate_204 endpoint and a "Success" page)
 * and for a network that may sit behind a captive portal: one HTTP server on 127.0.0.1 serving
 * /generate_204 (204, empty) and /hotspot (a page with "Success" in title and body). With
 * portal(true) every request gets the portal's login page instead (200), as a captive portal
 * answers. configureSdk() points the SDK's captive-portal probe URL settings at it.
 */
package backend;

import com.peltara.networksecurity.network.captiveportal.AppleCaptivePortalProbe;
import com.peltara.networksecurity.network.captiveportal.Generate204Probe;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CaptivePortalStub {
    private final HttpServer server;
    private volatile boolean portal;

    public CaptivePortalStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (portal) {
                BackendStub.send(exchange, 200, "text/html",
                        "<html><body><form>Log in to use this Wi-Fi</form></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/generate_204")) {
                BackendStub.send(exchange, 204, "text/plain", new byte[0]);
            } else {
                BackendStub.send(exchange, 200, "text/html",
                        "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void portal(boolean portal) {
        this.portal = portal;
    }

    public void configureSdk() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(Generate204Probe.URL_SETTING, base + "/generate_204");
        System.setProperty(AppleCaptivePortalProbe.URL_SETTING, base + "/hotspot");
    }

    public void stop() {
        server.stop(0);
    }
}
