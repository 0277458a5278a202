/*
 * Serves the helpdesk SDK's requests from fixed data: /mobihelp/app always reports the account as
 * neither suspended nor deleted, with the rater interval passed in (5 through start), and the FAQ
 * categories, folders and articles never change after seeding, whereas a live helpdesk answers
 * from its account's actual state and content.
 */
package helpdesk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the helpdesk server that the bundled helpdesk SDK (com.ralrolor.mobihelp) talks
 * to, which can't be had here. It keeps tickets, notes and FAQ articles in memory (seeded with a
 * few articles) and answers the SDK's JSON requests on this machine's loopback interface:
 * <pre>
 * GET  /mobihelp/app                  the app's status and rater interval
 * GET  /mobihelp/articles             categories, their folders and articles
 * GET  /mobihelp/tickets              all tickets
 * POST /mobihelp/tickets              {subject, description, requester_id}: files a ticket
 * GET  /mobihelp/tickets/{id}/notes   the ticket's notes
 * POST /mobihelp/tickets/{id}/notes   {body, private?, incoming?}: adds a note; an agent's
 *                                     reply is not incoming (the default)
 * </pre>
 * Start: {@code java helpdesk.HelpdeskServer [port]} (see README), or {@link #start(int)} in a test.
 */
public class HelpdeskServer {

	private static final Pattern NOTES = Pattern.compile("/mobihelp/tickets/(\\d+)/notes");

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final ObjectNode articles;
	private final Map<Integer, ObjectNode> tickets = new LinkedHashMap<>();
	private final Map<Integer, List<ObjectNode>> notes = new LinkedHashMap<>();
	private final int ratingInterval;
	private int nextNoteId = 1;

	private HelpdeskServer(int port, int ratingInterval) throws IOException {
		this.ratingInterval = ratingInterval;
		articles = seedArticles();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mobihelp/", this::handle);
	}

	/** Starts a server on the port (0: a free one) with a rater interval of 5 launches. */
	public static HelpdeskServer start(int port) throws IOException {
		HelpdeskServer helpdesk = new HelpdeskServer(port, 5);
		helpdesk.server.start();
		return helpdesk;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		HelpdeskServer helpdesk = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Helpdesk stand-in on http://localhost:" + helpdesk.port() + "/mobihelp/");
	}

	private ObjectNode seedArticles() {
		ObjectNode root = mapper.createObjectNode();
		ArrayNode categories = root.putArray("categories");
		ObjectNode album = category(categories, "1", "Album and cards", 1);
		ObjectNode cards = folder(album, "11", "Collecting", 1);
		article(cards, "101", "How do I collect cards?", "Each order of a deal adds its card to your album.", 1);
		article(cards, "102", "Can I trade cards with friends?",
				"Yes. Open a card you have twice and offer it to a friend; the trade completes when they accept.", 2);
		ObjectNode orders = category(categories, "2", "Orders and payment", 2);
		ObjectNode payment = folder(orders, "21", "Paying", 1);
		article(payment, "201", "Which cards can I pay with?", "Visa and Mastercard credit cards.", 1);
		ObjectNode delivery = folder(orders, "22", "Delivery", 2);
		article(delivery, "202", "How do I change my address?", "Edit it in your profile before confirming an order.", 1);
		return root;
	}

	private static ObjectNode category(ArrayNode categories, String id, String name, int position) {
		ObjectNode category = categories.addObject().put("id", id).put("name", name).put("position", position);
		category.putArray("folders");
		return category;
	}

	private static ObjectNode folder(ObjectNode category, String id, String name, int position) {
		ObjectNode folder = ((ArrayNode) category.get("folders")).addObject().put("id", id).put("name", name)
				.put("position", position);
		folder.putArray("articles");
		return folder;
	}

	private static void article(ObjectNode folder, String id, String title, String description, int position) {
		((ArrayNode) folder.get("articles")).addObject().put("id", id).put("title", title)
				.put("description", description).put("position", position);
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Matcher notesPath = NOTES.matcher(path);
		int status = 200;
		JsonNode answer;
		try {
			if (method.equals("GET") && path.equals("/mobihelp/app")) {
				answer = mapper.createObjectNode().put("account_suspended", false).put("app_deleted", false)
						.put("rating_interval", ratingInterval);
			} else if (method.equals("GET") && path.equals("/mobihelp/articles")) {
				answer = articles;
			} else if (method.equals("GET") && path.equals("/mobihelp/tickets")) {
				answer = mapper.createArrayNode().addAll(tickets.values());
			} else if (method.equals("POST") && path.equals("/mobihelp/tickets")) {
				JsonNode in = readBody(exchange);
				int id = tickets.size() + 1;
				String created = now();
				ObjectNode ticket = mapper.createObjectNode().put("display_id", id).put("status", 2)
						.put("subject", in.path("subject").asText()).put("description", in.path("description").asText())
						.put("requester_id", in.path("requester_id").asText()).put("created_at", created)
						.put("updated_at", created);
				tickets.put(id, ticket);
				notes.put(id, new ArrayList<>());
				status = 201;
				answer = ticket;
			} else if (notesPath.matches() && tickets.containsKey(Integer.valueOf(notesPath.group(1)))) {
				int ticketId = Integer.parseInt(notesPath.group(1));
				if (method.equals("GET")) {
					answer = mapper.createArrayNode().addAll(notes.get(ticketId));
				} else if (method.equals("POST")) {
					JsonNode in = readBody(exchange);
					String created = now();
					ObjectNode note = mapper.createObjectNode();
					note.putObject("note").put("id", String.valueOf(nextNoteId++))
							.put("body", in.path("body").asText()).put("private", in.path("private").asBoolean(false))
							.put("incoming", in.path("incoming").asBoolean(false)).put("source", 2)
							.put("created_at", created).putArray("attachments");
					notes.get(ticketId).add(note);
					tickets.get(ticketId).put("updated_at", created);
					status = 201;
					answer = note;
				} else {
					status = 405;
					answer = error("method not allowed");
				}
			} else {
				status = 404;
				answer = error("not found: " + method + " " + path);
			}
		} catch (IOException e) {
			status = 400;
			answer = error("bad request: " + e.getMessage());
		}
		byte[] out = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(out);
		}
	}

	private JsonNode readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		return mapper.readTree(bytes.toByteArray());
	}

	private ObjectNode error(String message) {
		return mapper.createObjectNode().put("error", message);
	}
}
