/*
 * Stand-in for the set-top box, which is a device and is not rebuilt here: a small HTTP server
 * that answers the box's remote control address, /pub/remote_control, for the app and its tests.
 * With the right code it answers 200 and records each key press; with a wrong code, 403.
 *
 * By hand: java stubs/BoxStub.java <port> <code>, then start the app with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> so that hd1..hd4.freebox.fr reach it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxStub {
    /** The presses received, in order, as "hd1 key=2&repeat=1". */
    public final List<String> presses = Collections.synchronizedList(new ArrayList<String>());
    /** The box's security code. */
    public volatile String code;
    private final HttpServer server;

    public BoxStub(int port, String code) throws IOException {
        this.code = code;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pub/remote_control", this::remoteControl);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void remoteControl(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> params = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String param : uri.getRawQuery().split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        boolean allowed = code.equals(params.get("code"));
        String key = params.getOrDefault("key", "");
        if (allowed && !key.isEmpty()) {
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String press = host.split("[.:]")[0] + " key=" + key
                    + (params.containsKey("repeat") ? "&repeat=" + params.get("repeat") : "")
                    + (params.containsKey("long") ? "&long=" + params.get("long") : "");
            presses.add(press);
            System.out.println(press);
        }
        exchange.sendResponseHeaders(allowed ? 200 : 403, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new BoxStub(Integer.parseInt(args[0]), args[1]);
    }
}
