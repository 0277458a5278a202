/*
 * Stand-in for the app's own REST API server (R.string.api_url), which can't be had here. It is no
 * part of the app: a small in-memory server on 127.0.0.1 that does the work of each endpoint from
 * the requests it gets (Store), seeded from seed.json. It also stands in for the image upload host
 * (R.string.amazon_upload_url = <base>uploads/), serves the images named in the Image JSON and the
 * plain web pages the app opens. Start: stubs/api-server/run [port]; in tests: new ApiServer(0).
 */
package stubs.apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    public static final int DEFAULT_PORT = 8765;
    static final String COOKIE = "session";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private boolean verbose;

    /** Binds 127.0.0.1 on the given port (0: a free one) and starts serving at once. */
    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store(mapper, getUrl());
        try (InputStream seed = ApiServer.class.getResourceAsStream("seed.json")) {
            store.load(mapper.readTree(seed));
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for R.string.api_url: ends with "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The value for R.string.amazon_upload_url. */
    public String getUploadUrl() {
        return getUrl() + "uploads/";
    }

    /** Forgets every session, as a server does when sessions expire: the next request gets error 2. */
    public void expireSessions() {
        synchronized (store) {
            store.expireSessions();
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.verbose = true;
        System.out.println("API stand-in serving " + server.getUrl() + " (uploads: " + server.getUploadUrl() + ")");
    }

    /** One request as Store sees it. */
    static final class Request {
        final String method;
        final List<String> path;
        final Map<String, List<String>> query;
        final String session;
        final byte[] raw;
        final String contentType;
        JsonNode body;
        String setCookie;

        Request(String method, List<String> path, Map<String, List<String>> query, String session, byte[] raw, String contentType) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.session = session;
            this.raw = raw;
            this.contentType = contentType;
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** A reply that is not the usual JSON: an image, a page or the upload host's answer. */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** An API error: sent as {"response_code":http,"error":{"code":code,"message":message}}. */
    static final class ApiException extends RuntimeException {
        final int http;
        final int code;

        ApiException(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            List<String> path = new ArrayList<>();
            for (String segment : rawPath.split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
                }
            }
            Request request = new Request(exchange.getRequestMethod(), path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    sessionOf(exchange.getRequestHeaders().getFirst("Cookie")), exchange.getRequestBody().readAllBytes(),
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            Object reply;
            try {
                synchronized (store) {
                    reply = store.handle(request);
                }
            } catch (ApiException e) {
                ObjectNode body = mapper.createObjectNode().put("response_code", e.http);
                body.putObject("error").put("code", e.code).put("message", e.getMessage());
                reply = new Raw(e.http, "application/json; charset=utf-8", mapper.writeValueAsBytes(body));
                request.setCookie = null;
            }
            if (!(reply instanceof Raw)) {
                reply = new Raw(200, "application/json; charset=utf-8", mapper.writeValueAsBytes(reply));
            }
            Raw raw = (Raw) reply;
            send(exchange, raw.status, raw.contentType, raw.body, request.setCookie);
            status = raw.status;
        } catch (RuntimeException e) {
            e.printStackTrace();
            ObjectNode body = mapper.createObjectNode().put("response_code", 500);
            body.putObject("error").put("code", 0).put("message", String.valueOf(e));
            send(exchange, 500, "application/json; charset=utf-8", mapper.writeValueAsBytes(body), null);
            status = 500;
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, String cookie) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sessionOf(String cookieHeader) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    query.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return query;
    }

    /**
     * Splits a multipart/form-data body into its parts: name → {content type or null, bytes}. The
     * file name of a part, when given, is kept under "<name>.filename".
     */
    static Map<String, Object[]> parseMultipart(String contentType, byte[] body) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = null;
            String fileName = null;
            String type = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name != null) {
                parts.put(name, new Object[]{type, content});
                if (fileName != null) {
                    parts.put(name + ".filename", new Object[]{null, fileName.getBytes(StandardCharsets.UTF_8)});
                }
            }
            start = next;
        }
        return parts;
    }

    private static String headerParam(String line, String key) {
        for (String piece : line.split(";")) {
            String[] kv = piece.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                return kv[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
