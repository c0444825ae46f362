/*
 * Stand-in for the showroom server that the app registers with and uploads photos to.
 * Run: java stubs/server/PhotoServer.java PORT KEY SHOWROOM DIR
 *   POST /api/V1_1/RegisterDevice  form serverkey, username: with KEY, result "1" and the showroom
 *                                  id in data; else result "0" and a message
 *   POST /api/V1_1/UploadPhoto     form serverkey, showroomid, imagename, imagedata (base64): with
 *                                  KEY and SHOWROOM, writes DIR/imagename, result "1"; else result "0"
 *   any other path                 404
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts a loopback HTTP server with one root context that answers every request. A method other
 * than POST, or an unknown path, gets an empty 404, and forms are read from the URL-encoded body.
 * Replies are JSON strings built by hand, and a RuntimeException in the handler gives an empty
 * 500.
 */
public class PhotoServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("PhotoServer listening on port " + args[0]);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one, which getAddress() tells. */
    public static HttpServer start(int port, String key, String showroom, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (!exchange.getRequestMethod().equals("POST")) {
                    reply(exchange, 404, "");
                } else if (path.equals("/api/V1_1/RegisterDevice")) {
                    Map<String, String> form = readForm(exchange);
                    if (key.equals(form.get("serverkey"))) {
                        reply(exchange, 200, result("1", "Device registered",
                                "{\"showroomID\":\"" + showroom + "\"}"));
                    } else {
                        reply(exchange, 200, result("0", "Invalid server key", null));
                    }
                } else if (path.equals("/api/V1_1/UploadPhoto")) {
                    Map<String, String> form = readForm(exchange);
                    String name = form.get("imagename");
                    if (!key.equals(form.get("serverkey"))) {
                        reply(exchange, 200, result("0", "Invalid server key", null));
                    } else if (!showroom.equals(form.get("showroomid"))) {
                        reply(exchange, 200, result("0", "Unknown showroom", null));
                    } else if (name == null || form.get("imagedata") == null || !name.equals(Paths.get(name).getFileName().toString())) {
                        reply(exchange, 200, result("0", "Missing image", null));
                    } else {
                        Files.createDirectories(dir);
                        Files.write(dir.resolve(name), Base64.getMimeDecoder().decode(form.get("imagedata")));
                        reply(exchange, 200, result("1", "Photo uploaded", null));
                    }
                } else {
                    reply(exchange, 404, "");
                }
            } catch (RuntimeException e) {
                reply(exchange, 500, "");
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String result(String result, String message, String data) {
        String json = "{\"result\":\"" + result + "\",\"message\":\"" + message + "\"";
        if (data != null) {
            json += ",\"data\":\"" + data.replace("\"", "\\\"") + "\"";
        }
        return json + "}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
