/*
 * Checks the JSON HTTP client through MivenoApiClient against a JDK HttpServer on a loopback port.
 * The handler records each request as method, URI, content type and body, and answers by path with
 * a wrapped categories list, an empty body, an echo of the body, or a 401 error for any other
 * path. Each listener callback pushes its entity, ApiError or Throwable into a blocking queue.
 * next() polls that queue, so each test makes one call and checks the first result that arrives.
 */
package net.brineza.util.json.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.miveno.api.ApiResponseListener;
import ch.miveno.api.MivenoApiClient;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.Category;
import ch.miveno.query.QueryOptions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.brineza.util.Utils;
import net.brineza.util.json.JsonResponseParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AsyncJsonClient, as MivenoApiClient uses it, against a loopback server. */
public class AsyncJsonClientTest {

    private HttpServer server;
    private ExecutorService workers;
    private MivenoApiClient client;
    private final List<String> requests = new ArrayList<>();
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = Utils.readAll(exchange.getRequestBody());
            // One line per request, such as "POST /echo application/json; charset=utf-8 {...}",
            // which the tests match exactly or by prefix.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(in, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            String out;
            if (path.equals("/categories")) {
                out = "{\"response_code\":200,\"categories\":[{\"id\":7,\"name\":\"Food\",\"rank\":2}]}";
            } else if (path.equals("/empty")) {
                out = "";
            } else if (path.equals("/echo")) {
                // The raw request body is embedded as-is, so it must itself be valid JSON for the
                // reply to parse.
                out = "{\"echo\":" + new String(in, StandardCharsets.UTF_8) + "}";
            } else {
                // Every other path, /sessions/current among them, gets HTTP 401 with error code 2.
                status = 401;
                out = "{\"response_code\":401,\"error\":{\"code\":2,\"message\":\"session expired\"}}";
            }
            byte[] body = out.getBytes(StandardCharsets.UTF_8);
            // For /empty the length is 0, which HttpServer treats as a chunked reply; here that
            // reply carries no bytes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        workers = Executors.newFixedThreadPool(2);
        // The base URL ends with "/", so relative paths such as "echo" are appended to it
        // directly.
        client = clientFor("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        workers.shutdownNow();
    }

    private MivenoApiClient clientFor(String baseUrl) {
        // Passes Runnable::run, which runs tasks on the calling thread, then the same pool twice,
        // with a fresh ObjectMapper and no unknown-enum setting.
        return new MivenoApiClient(baseUrl, Runnable::run, workers, workers, new ObjectMapper(), "test-agent");
    }

    private <T> ApiResponseListener<T> listener() {
        return new ApiResponseListener<T>() {
            // A null entity is queued as the string "null", because LinkedBlockingQueue rejects
            // null elements.
            @Override public void onResponse(int statusCode, T entity, QueryOptions options) { results.add(entity != null ? entity : "null"); }
            @Override public void onError(ApiError error, QueryOptions options) { results.add(error); }
            // onSuccess goes through onResponse, so both routes queue results the same way.
            @Override public void onSuccess(int statusCode, T data, QueryOptions options) { onResponse(statusCode, data, options); }
            @Override public void onFailure(Throwable cause, QueryOptions options) { results.add(cause); }
        };
    }

    private Object next() throws InterruptedException {
        // Waits up to 10 s; a null from poll means no callback came.
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no callback", result != null);
        return result;
    }

    @Test
    public void getParsesTheWrappedEntities() throws Exception {
        client.getCategories(this.<Collection<Category>>listener());
        @SuppressWarnings("unchecked")
        List<Category> categories = new ArrayList<>((Collection<Category>) next());
        assertEquals(1, categories.size());
        assertEquals("Food", categories.get(0).getName());
        assertEquals(2, categories.get(0).getRank());
        assertTrue(requests.get(0).startsWith("GET /categories "));
    }

    @Test
    public void postSendsTheJsonBody() throws Exception {
        ObjectNode payload = new ObjectMapper().createObjectNode().put("name", "Ann");
        // The parser reads the reply's "echo" field as an ObjectNode.
        client.post("echo", payload, new JsonResponseParser<>(ObjectNode.class, "echo"), this.<ObjectNode>listener());
        assertEquals("Ann", ((ObjectNode) next()).get("name").asText());
        assertEquals("POST /echo application/json; charset=utf-8 {\"name\":\"Ann\"}", requests.get(0));
    }

    @Test
    public void emptyAnswerOfAVoidRequestIsASuccess() throws Exception {
        // A Void parser with no field: the 0-length body must end in a success with a null entity,
        // which next() sees as "null".
        client.delete("empty", new JsonResponseParser<>(Void.class, null), this.<Void>listener());
        assertEquals("null", next());
    }

    @Test
    public void headersOfAnAnswerAreCollected() throws Exception {
        // A plain connection that bypasses the client; Utils.headersOf must include the server's
        // Content-length header, compared ignoring case.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/categories").openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(Utils.headersOf(connection).stream().anyMatch(h -> h.getName().equalsIgnoreCase("Content-length")));
    }

    @Test
    public void errorBodyReachesTheFailureCallbackWithItsCode() throws Exception {
        // /sessions/current falls into the handler's 401 branch.
        client.deleteCurrentSession(this.<Void>listener());
        ApiError error = (ApiError) next();
        assertEquals(2, error.getErrorCode());
        assertEquals(401, error.getHttpCode());
        assertEquals("session expired", error.getMessage());
        assertTrue(requests.get(0).startsWith("DELETE /sessions/current "));
    }

    @Test
    public void noServerGivesStatusMinusOne() throws Exception {
        int port;
        // The socket is bound and then closed, so the port was free and nothing is listening on it
        // when the client connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        clientFor("http://127.0.0.1:" + port + "/").getCategories(this.<Collection<Category>>listener());
        ApiError error = (ApiError) next();
        assertEquals(-1, error.getHttpCode());
        // With nothing answering, the HTTP code is -1 and the error code is -2.
        assertEquals(-2, error.getErrorCode());
    }
}
