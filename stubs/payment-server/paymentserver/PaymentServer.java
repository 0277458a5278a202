/*
 * Answers the payment client's form-encoded operations and card-form pages on the loopback
 * interface, choosing the operation from the last path segment. accepts() returns false here,
 * while a live billing service accepts valid cards. As a result, pay never stores a transaction in
 * paid and never notifies the merchant, authorize and status always answer declined, and the card
 * form's pay target always redirects to an error result.
 */
package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the payment server (a billing service) that ch.datatrans.payment.PaymentClient
 * talks to. It is not the real service: it keeps transactions in memory and answers every payment
 * unpaid (declined). Only a test may make it accept payments, by overriding accepts() in test code.
 *
 * Run: java stubs/payment-server/paymentserver/PaymentServer.java [port]  (default 8097, the port
 * of the payment_server_url setting in src/main/res/values/payment.xml).
 *
 * Protocol (form-encoded POSTs, form-encoded answers; "status=declined|error" with errorCode and
 * errorMessage on refusal): alias (cardno -> alias, maskedCC), check (aliasCC, amount -> page,
 * reference), authorize (payment, aliasCC, reference), status (refno, reference -> alias).
 * Pages for the web view: page (a card form), pay (its target, redirects to result?status=...),
 * result. An accepted payment is reported to the merchant's server, when one is set, as a payment
 * provider tells a shop: POST <merchant url>payments/<refno> with {"amount": cents, "sign": sign}.
 */
public class PaymentServer {

    private static final String DECLINED = "status=declined&errorCode=1403&errorMessage=declined";

    private final HttpServer server;
    /** reference (or alias) and refno -> the accepted transaction */
    private final Map<String, Map<String, String>> paid = new ConcurrentHashMap<>();
    /** the merchant's server that accepted payments are reported to, ending with "/"; null: none */
    private volatile String merchantUrl;

    public PaymentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PaymentServer server = new PaymentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8097);
        server.setMerchantUrl(args.length > 1 ? args[1] : null);
        server.start();
        System.out.println("payment server stand-in (answers unpaid) at http://localhost:" + server.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setMerchantUrl(String url) {
        merchantUrl = url;
    }

    /** Whether the payment is accepted. A billing stand-in never accepts one. */
    protected boolean accepts(Map<String, String> payment) {
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String operation = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> in = decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String cardno = in.getOrDefault("cardno", "").replaceAll("\\s", "");
        String reference = in.get("reference");
        String answer;
        switch (operation) {
        case "alias":
            answer = cardno.matches("\\d{12,19}")
                    ? "alias=" + newId() + "&maskedCC=" + mask(cardno)
                    : "status=error&errorCode=1001&errorMessage=invalid+card+number";
            break;
        case "check":
            answer = in.get("aliasCC") == null ? "status=error&errorCode=1002&errorMessage=no+alias"
                    : "page=no&reference=" + newId();
            break;
        case "authorize":
            answer = pay(in, reference) ? "status=authorized" : DECLINED;
            break;
        case "status":
            Map<String, String> done = paid.get(reference != null ? reference : in.getOrDefault("refno", ""));
            answer = done == null ? DECLINED : "status=authorized&alias=" + encode(done.get("aliasCC"));
            break;
        case "page":
            send(exchange, 200, "text/html", page(in));
            return;
        case "pay":
            String alias = newId();
            in.put("aliasCC", alias);
            String result = "status=error&errorCode=1403";
            if (cardno.matches("\\d{12,19}") && pay(in, alias)) {
                result = "status=success&alias=" + alias + "&paymentmethod=" + encode(in.get("paymentmethod"))
                        + "&maskedCC=" + mask(cardno) + "&holder=" + encode(in.get("holder"))
                        + "&expm=" + encode(in.get("expm")) + "&expy=" + encode(in.get("expy"));
            }
            exchange.getResponseHeaders().set("Location", "result?" + result);
            send(exchange, 302, "text/plain", "");
            return;
        case "result":
            send(exchange, 200, "text/html", "<html><body>Payment finished.</body></html>");
            return;
        default:
            send(exchange, 404, "text/plain", "unknown operation " + operation);
            return;
        }
        send(exchange, 200, "application/x-www-form-urlencoded", answer);
    }

    private boolean pay(Map<String, String> payment, String reference) {
        if (!accepts(payment)) {
            return false;
        }
        paid.put(reference, payment);
        paid.put(payment.getOrDefault("refno", ""), payment);
        notifyMerchant(payment);
        return true;
    }

    private void notifyMerchant(Map<String, String> payment) {
        if (merchantUrl == null) {
            return;
        }
        String sign = payment.getOrDefault("sign", "").replace("\\", "\\\\").replace("\"", "\\\"");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(merchantUrl + "payments/"
                    + URLEncoder.encode(payment.getOrDefault("refno", ""), StandardCharsets.UTF_8)))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"amount\": " + Long.parseLong(payment.getOrDefault("amount", "0"))
                            + ", \"sign\": \"" + sign + "\"}"))
                    .build();
            int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status != 200) {
                System.err.println("the merchant refused payment " + payment.get("refno") + ": " + status);
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            System.err.println("could not tell the merchant of payment " + payment.get("refno") + ": " + e);
        }
    }

    private static String page(Map<String, String> in) {
        StringBuilder html = new StringBuilder("<html><body><h1>Payment</h1><p>Amount: ")
                .append(escape(in.get("amount"))).append(' ').append(escape(in.get("currency")))
                .append("</p><form method=\"post\" action=\"pay\">");
        for (Map.Entry<String, String> each : in.entrySet()) {
            html.append("<input type=\"hidden\" name=\"").append(escape(each.getKey())).append("\" value=\"")
                    .append(escape(each.getValue())).append("\">");
        }
        if (!in.containsKey("paymentmethod")) {
            html.append("<p>Method <select name=\"paymentmethod\"><option>VIS</option><option>ECA</option></select></p>");
        }
        return html.append("<p>Card number <input name=\"cardno\"></p><p>Expiry month <input name=\"expm\"> year")
                .append(" <input name=\"expy\"></p><p>Holder <input name=\"holder\"></p><p><button>Pay</button></p>")
                .append("</form><p><a href=\"result?status=cancel\">Cancel</a></p></body></html>").toString();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String mask(String cardno) {
        return cardno.substring(0, 6) + "xxxxxx" + cardno.substring(cardno.length() - 4);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
