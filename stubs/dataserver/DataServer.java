// Stand-in for the app's data server (not to be had): serves the metro data deflated (zlib, as DeflatedJsonRequest
// inflates it) at /metro/hamburg.json.deflate and the offline map at /metro/offline/hamburg.map, on 127.0.0.1 only.
// Start it for a run with `java stubs/dataserver/DataServer.java [port [metro.json [offline.map]]]` (port 8765, the
// one in the settings data_url and offline_map_url); tests start it on a free port and point those settings at it.
package dataserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

public class DataServer {
    public static final String DATA_PATH = "/metro/hamburg.json.deflate";
    public static final String MAP_DIR = "/metro/offline/";

    private final HttpServer server;
    private final AtomicInteger served = new AtomicInteger();

    public DataServer(int port, byte[] metroJson, byte[] offlineMap) throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(metroJson);
        }
        byte[] data = deflated.toByteArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals(DATA_PATH) ? data : path.equals(MAP_DIR + "hamburg.map") ? offlineMap : null;
            System.out.println("data server: " + path + (body == null ? " 404" : " " + body.length + " bytes"));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
            served.incrementAndGet();
        });
        server.start();
    }

    /** http://127.0.0.1:port + path */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** requests answered so far */
    public int served() {
        return served.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        byte[] json = Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : "src/main/assets/metro.json"));
        byte[] map = Files.readAllBytes(Paths.get(args.length > 2 ? args[2] : "src/test/resources/offline.map"));
        DataServer server = new DataServer(port, json, map);
        System.out.println("data server at " + server.url(DATA_PATH) + " and " + server.url(MAP_DIR + "hamburg.map"));
    }
}
