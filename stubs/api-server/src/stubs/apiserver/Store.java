/*
 * Stand-in for the app's own REST API server: the in-memory store and the work of every endpoint
 * (sessions, users, friends, likes, cards, credits, codes, deal prices, orders, payment means,
 * trades, notifications, partner links, image uploads). No part of the app; see ApiServer.
 */
package stubs.apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import stubs.apiserver.ApiServer.ApiException;
import stubs.apiserver.ApiServer.Raw;
import stubs.apiserver.ApiServer.Request;

public class Store {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final String[] DEAL_FIELDS = {"name", "title", "long_description", "offer", "category_id", "rank", "featured",
            "show_in_album", "link_name", "tint_color", "terms", "variable_pricing", "number"};
    private static final String[] PRODUCT_FIELDS = {"name", "price_in_cents", "list_price_in_cents", "shipping_costs_in_cents",
            "min_age", "requires_payment", "requires_phone", "requires_shipping_address"};
    private static final String[] USER_FIELDS = {"username", "email", "first_name", "last_name", "phone", "status_message"};
    /** The largest upload the policy of an image upload allows (its content-length-range). */
    private static final int MAX_UPLOAD = 5 * 1024 * 1024;
    private static final String[] DEAL_IMAGES = {"background", "featured", "overview", "logo", "logo_with_background"};

    private final ObjectMapper mapper;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private final Instant started = Instant.now();
    private final Map<String, Long> counters = new HashMap<>();

    // catalogue, from the seed
    private final Map<Long, ObjectNode> categories = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> deals = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> products = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> instantPrizes = new LinkedHashMap<>();
    private final Map<String, int[]> images = new HashMap<>();
    private final Map<String, String> pages = new HashMap<>();
    private JsonNode welcomeCredit;
    private int priceMinutes;

    // state
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, Map<List<Long>, Integer>> cards = new HashMap<>();
    private final List<FriendRequest> friendRequests = new ArrayList<>();
    private final Map<Long, Set<Long>> friends = new HashMap<>();
    private final Map<Long, Set<Long>> likes = new HashMap<>();
    private final Map<Long, Credit> credits = new LinkedHashMap<>();
    private final Map<Long, PrizeCard> prizeCards = new LinkedHashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<Long, DealPrice> dealPrices = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> paymentMeans = new LinkedHashMap<>();
    private final Map<Long, Long> paymentMeanOwners = new HashMap<>();
    private final Map<Long, Trade> trades = new LinkedHashMap<>();
    private final Map<Long, Note> notes = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    static final class User {
        long id;
        String username, email, password, firstName, lastName, phone, statusMessage, device, facebook;
        ObjectNode image;
        ObjectNode settings;
    }

    static final class FriendRequest {
        long requester, addressee;
        Instant time;
    }

    static final class Credit {
        long id, user;
        List<long[]> cardUnits = new ArrayList<>();
        List<Long> prizes = new ArrayList<>();
        boolean opened;
    }

    static final class PrizeCard {
        long id, prize, user;
        String voucher;
    }

    static final class Code {
        String code;
        long deal, number, prize;
        PartnerLink link;
        Long redeemedBy;
    }

    static final class PartnerLink {
        long creator;
        long giftDeal, giftNumber;
        JsonNode data;
    }

    static final class DealPrice {
        long id, user, deal;
        int cents;
        Instant used, validUntil;
    }

    static final class Order {
        long id, user, product, paymentId;
        int amount;
        String status = "reserved";
        Instant time;
        JsonNode billing, shipping;
        boolean useBilling;
        Long paymentMean;
        String sign;
        boolean paid;
    }

    static final class Trade {
        long id, from, to;
        String state;
        Instant updated;
        List<long[]> cards = new ArrayList<>(); // {deal, number, quantity, giving user}
    }

    static final class Note {
        long id, user;
        int code;
        String text;
        boolean seen, consumed;
        ObjectNode image;
        Instant time;
    }

    static final class Upload {
        String contentType;
        byte[] bytes;
        int width, height;
    }

    Store(ObjectMapper mapper, String base) {
        this.mapper = mapper;
        this.base = base;
        random.nextBytes(secret);
    }

    // ------------------------------------------------------------------ seed

    void load(JsonNode seed) {
        priceMinutes = seed.path("deal_price_valid_minutes").asInt(30);
        welcomeCredit = seed.path("welcome_credit");
        seed.path("pages").fields().forEachRemaining(e -> pages.put(e.getKey(), e.getValue().asText()));
        for (JsonNode c : seed.path("categories")) {
            categories.put(c.get("id").asLong(), (ObjectNode) c);
            images.put("category-" + c.get("id").asLong(), colour(c, 96, 96));
        }
        for (JsonNode d : seed.path("deals")) {
            long id = d.get("id").asLong();
            deals.put(id, (ObjectNode) d);
            for (int i = 0; i < DEAL_IMAGES.length; i++) {
                int[] image = colour(d, i == 0 ? 720 : 360, i == 0 ? 400 : 200);
                image[0] = shade(image[0], i);
                images.put("deal-" + id + "-" + DEAL_IMAGES[i], image);
            }
            for (JsonNode p : d.path("products")) {
                ((ObjectNode) p).put("deal_id", id);
                products.put(p.get("id").asLong(), (ObjectNode) p);
                images.put("product-" + p.get("id").asLong(), colour(p, 300, 300));
            }
            for (JsonNode u : d.path("card_units")) {
                images.put("card-" + id + "-" + u.get("number").asLong(), shadeOf(d, u.get("number").asInt()));
            }
        }
        for (JsonNode p : seed.path("instant_prizes")) {
            instantPrizes.put(p.get("id").asLong(), (ObjectNode) p);
            images.put("prize-" + p.get("id").asLong() + "-card", colour(p, 240, 320));
            images.put("prize-" + p.get("id").asLong() + "-product", colour(p, 300, 300));
        }
        for (JsonNode c : seed.path("codes")) {
            Code code = new Code();
            code.code = c.get("code").asText();
            code.deal = c.path("deal_id").asLong();
            code.number = c.path("number").asLong();
            code.prize = c.path("instant_prize_id").asLong();
            codes.put(code.code, code);
        }
        Map<String, User> byName = new HashMap<>();
        for (JsonNode s : seed.path("users")) {
            User user = newUser();
            for (String field : USER_FIELDS) {
                setField(user, field, s.path(field).asText(null));
            }
            user.password = s.path("password").asText();
            images.put("user-" + user.id, colour(s, 128, 128));
            user.image = image("user-" + user.id);
            for (JsonNode c : s.path("cards")) {
                addCards(user.id, c.get("deal_id").asLong(), c.get("number").asLong(), c.get("quantity").asInt());
            }
            byName.put(user.username, user);
        }
        for (JsonNode pair : seed.path("friendships")) {
            befriend(byName.get(pair.get(0).asText()).id, byName.get(pair.get(1).asText()).id);
        }
    }

    private static int[] colour(JsonNode node, int width, int height) {
        return new int[]{Integer.parseInt(node.get("colour").asText().substring(1), 16), width, height};
    }

    private static int shade(int rgb, int step) {
        Color c = new Color(rgb);
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        return Color.HSBtoRGB(hsb[0], hsb[1], Math.max(0.2f, hsb[2] - 0.12f * step)) & 0xffffff;
    }

    private static int[] shadeOf(JsonNode node, int step) {
        int[] image = colour(node, 240, 320);
        image[0] = shade(image[0], step);
        return image;
    }

    // ------------------------------------------------------------------ routing

    Object handle(Request q) {
        List<String> p = q.path;
        int n = p.size();
        String m = q.method;
        String first = n == 0 ? "" : p.get(0);
        if (!m.equals("GET") && q.raw.length > 0 && !first.equals("uploads")) {
            try {
                q.body = mapper.readTree(q.raw);
            } catch (IOException e) {
                throw error(400, 1, "request body is not JSON");
            }
        }
        if (q.body == null) {
            q.body = mapper.createObjectNode();
        }
        switch (first) {
            case "images":
                return n == 2 && m.equals("GET") ? png(p.get(1)) : notFoundPage();
            case "uploads":
                if (n == 1 && m.equals("POST")) return receiveUpload(q);
                return n == 2 && m.equals("GET") ? upload(p.get(1)) : notFoundPage();
            case "pages":
                return m.equals("GET") && n >= 2 ? page(p) : notFoundPage();
            case "sessions":
                if (n == 1 && m.equals("POST")) return createSession(q);
                if (n == 2 && p.get(1).equals("current") && m.equals("DELETE")) return deleteSession(q);
                break;
            case "users":
                return users(q);
            case "deals":
                return deals(q);
            case "categories":
                if (n == 1 && m.equals("GET")) return wrap("categories", list(categories.values(), this::categoryJson));
                break;
            case "cardUnits":
                if (n == 1 && m.equals("GET")) return wrap("cardUnits", cardUnits(null));
                if (n == 2 && m.equals("GET")) return wrap("cardUnits", cardUnits(deal(p.get(1))));
                break;
            case "codes":
                if (n == 2 && m.equals("DELETE")) return redeemCode(me(q), p.get(1));
                break;
            case "partnerLinks":
                if (n == 1 && m.equals("POST")) return createPartnerLink(me(q), q.body);
                break;
            case "awsS3Uploads":
                if (n == 1 && m.equals("POST")) return createUpload(me(q));
                break;
            case "orders":
                return orders(q);
            case "payments":
                if (n == 2 && m.equals("POST")) return confirmPayment(p.get(1), q.body);
                break;
            case "paymentMeans":
                return paymentMeans(q);
            case "trades":
                return trades(q);
            case "notifications":
                return notifications(q);
            default:
        }
        throw error(404, 3, "no such endpoint: " + m + " " + String.join("/", p));
    }

    // ------------------------------------------------------------------ sessions

    private Object createSession(Request q) {
        JsonNode b = q.body;
        User user;
        if (b.hasNonNull("email")) {
            user = find(u -> b.get("email").asText().equalsIgnoreCase(u.email));
            if (user == null) throw error(403, 11, "wrong e-mail address or password");
            if (!b.path("password").asText().equals(user.password)) throw error(403, 11, "wrong e-mail address or password");
        } else if (b.hasNonNull("fb_access_token")) {
            user = find(u -> b.get("fb_access_token").asText().equals(u.facebook));
            if (user == null) throw error(404, 14, "no account for this Facebook login");
        } else if (b.hasNonNull("device_identifier")) {
            user = find(u -> b.get("device_identifier").asText().equals(u.device));
            if (user == null) throw error(404, 14, "no account for this device");
        } else {
            throw error(400, 1, "email and password, fb_access_token or device_identifier needed");
        }
        startSession(q, user);
        return mapper.createObjectNode();
    }

    private void startSession(Request q, User user) {
        if (q.session != null) {
            sessions.remove(q.session);
        }
        byte[] token = new byte[24];
        random.nextBytes(token);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        sessions.put(value, user.id);
        q.setCookie = ApiServer.COOKIE + "=" + value + "; Path=/; HttpOnly";
    }

    private Object deleteSession(Request q) {
        me(q);
        sessions.remove(q.session);
        q.setCookie = ApiServer.COOKIE + "=; Path=/; Max-Age=0";
        return mapper.createObjectNode();
    }

    void expireSessions() {
        sessions.clear();
    }

    /** 403 rather than 401: the JDK's HttpURLConnection drops the body of a 401 to a streamed request. */
    private User me(Request q) {
        Long id = q.session == null ? null : sessions.get(q.session);
        if (id == null) throw error(403, 2, "session expired, please log in");
        return users.get(id);
    }

    private Long optionalMe(Request q) {
        return q.session == null ? null : sessions.get(q.session);
    }

    // ------------------------------------------------------------------ users

    private Object users(Request q) {
        List<String> p = q.path;
        int n = p.size();
        String m = q.method;
        if (n == 1 && m.equals("POST")) return createUser(q);
        if (n == 1 && m.equals("GET")) {
            User me = me(q);
            if ("suggested_friends".equals(q.param("type"))) return wrap("users", list(suggestedFriends(me), u -> userJson(u, me)));
            return wrap("users", list(search(me, q.param("q")), u -> userJson(u, me)));
        }
        if (n < 2) throw error(404, 3, "no such endpoint");
        User me = me(q);
        boolean current = p.get(1).equals("current");
        if (n == 2) {
            if (m.equals("GET")) return wrap("user", userJson(user(me, p.get(1)), me));
            if (m.equals("PUT") && current) return wrap("user", userJson(updateUser(me, q.body), me));
            if (m.equals("PUT")) {
                if (user(me, p.get(1)) != me) throw error(403, 1, "only the current user can be changed");
                return wrap("user", userJson(q.body.has("fb_access_token") ? connectFacebook(me, q.body) : upgrade(me, q.body), me));
            }
            throw error(404, 3, "no such endpoint");
        }
        String what = p.get(2);
        if (n == 3 && m.equals("GET")) {
            User user = user(me, p.get(1));
            switch (what) {
                case "cards": return wrap("cards", cardsOf(user.id, q.param("deal_id")));
                case "credits": return wrap("credits", list(own(me, user, credits.values(), c -> c.user == user.id && !c.opened), this::creditJson));
                case "friendships": return wrap("friendships", friendships(user, me));
                case "friendRequests": return wrap("friendRequests", list(own(me, user, friendRequests,
                        r -> r.requester == user.id || r.addressee == user.id), r -> requestJson(r, me)));
                case "dealLikes": return wrap("dealLikes", list(new TreeSet<>(likes.getOrDefault(user.id, Set.of())), d -> likeJson(user.id, d)));
                case "settings": return wrap("settings", own(me, user, List.of(user), u -> true).get(0).settings);
                case "instantPrizeCards": return wrap("instantPrizeCards",
                        list(own(me, user, prizeCards.values(), c -> c.user == user.id), this::prizeCardJson));
                default:
            }
        }
        if (!current && !(n >= 3 && what.equals("credits") && user(me, p.get(1)) == me)) throw error(404, 3, "no such endpoint");
        switch (m + " " + what + " " + n) {
            case "PUT settings 3": return wrap("settings", updateSettings(me, q.body));
            case "DELETE credits 4": return wrap("credit", openCredit(me, p.get(3)));
            case "POST dealLikes 3": return wrap("dealLike", like(me, q.body));
            case "DELETE dealLikes 4": return unlike(me, p.get(3));
            case "POST friendRequests 3": return wrap("friendRequest", requestFriend(me, q.body));
            case "DELETE friendRequests 4": return cancelRequest(me, p.get(3));
            case "POST friendships 3": return wrap("friendship", acceptFriend(me, q.body));
            case "DELETE friendships 4": return unfriend(me, p.get(3));
            default: throw error(404, 3, "no such endpoint");
        }
    }

    private User newUser() {
        User user = new User();
        user.id = next("user");
        user.settings = mapper.createObjectNode().put("contest_answered", false).put("newsletter", false);
        user.settings.putObject("billing_address");
        user.settings.putObject("shipping_address");
        user.settings.put("use_billing_address_as_shipping_address", true);
        users.put(user.id, user);
        return user;
    }

    private Object createUser(Request q) {
        JsonNode b = q.body;
        User user;
        if (b.hasNonNull("device_identifier")) {
            String device = b.get("device_identifier").asText();
            if (find(u -> device.equals(u.device)) != null) throw error(409, 23, "this device is already registered");
            user = newUser();
            user.device = device;
        } else if (b.hasNonNull("fb_access_token")) {
            String token = b.get("fb_access_token").asText();
            if (find(u -> token.equals(u.facebook)) != null) throw error(409, 28, "this Facebook account is already taken");
            if (!b.path("newsletter").asBoolean()) throw error(409, 20004, "Create a new account with your Facebook login?");
            user = newUser();
            user.facebook = token;
        } else {
            checkRegistration(null, b);
            user = newUser();
            applyRegistration(user, b);
        }
        welcome(user);
        startSession(q, user);
        return wrap("user", userJson(user, user));
    }

    private void checkRegistration(User self, JsonNode b) {
        String email = b.path("email").asText("").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(400, 20, "invalid e-mail address");
        if (find(u -> u != self && email.equalsIgnoreCase(u.email)) != null) throw error(409, 21, "this e-mail address is already registered");
        if (b.path("password").asText("").length() < 6) throw error(400, 22, "the password needs at least 6 characters");
        String name = b.path("username").asText("").trim();
        if (name.isEmpty() || find(u -> u != self && name.equalsIgnoreCase(u.username)) != null) {
            throw error(409, 26, "this user name is missing or already taken");
        }
    }

    private void applyRegistration(User user, JsonNode b) {
        user.username = b.get("username").asText().trim();
        user.email = b.get("email").asText().trim();
        user.password = b.get("password").asText();
        user.settings.put("newsletter", b.path("newsletter").asBoolean());
    }

    /** Registration of a user that has no e-mail address yet (an anonymous or Facebook user). */
    private User upgrade(User me, JsonNode b) {
        if (me.email != null) throw error(409, 21, "this account already has an e-mail address");
        checkRegistration(me, b);
        applyRegistration(me, b);
        return me;
    }

    private User connectFacebook(User me, JsonNode b) {
        String token = b.get("fb_access_token").asText();
        User owner = find(u -> token.equals(u.facebook));
        if (owner != null && owner != me) throw error(409, 28, "this Facebook account is already taken");
        if (owner == null && !b.path("newsletter").asBoolean()) throw error(409, 20004, "Connect your album with your Facebook login?");
        me.facebook = token;
        return me;
    }

    private void welcome(User user) {
        notify(user.id, 1, "Welcome to the deals album!", null);
        Credit credit = new Credit();
        credit.id = next("credit");
        credit.user = user.id;
        for (JsonNode unit : welcomeCredit.path("card_units")) {
            credit.cardUnits.add(new long[]{unit.get("deal_id").asLong(), unit.get("number").asLong()});
        }
        welcomeCredit.path("instant_prize_ids").forEach(id -> credit.prizes.add(id.asLong()));
        credits.put(credit.id, credit);
        notify(user.id, 31, "A new credit is waiting for you.", null);
    }

    private User updateUser(User me, JsonNode b) {
        if (b.has("image")) {
            String url = b.get("image").asText("");
            Upload upload = url.startsWith(base + "uploads/") ? uploads.get(url.substring(base.length() + 8)) : null;
            if (upload == null || upload.bytes == null) throw error(400, 1, "image is not an uploaded file: " + url);
            me.image = imageNode(url, upload.width, upload.height);
        }
        if (b.hasNonNull("email")) {
            String email = b.get("email").asText("").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(400, 20, "invalid e-mail address");
            if (find(u -> u != me && email.equalsIgnoreCase(u.email)) != null) throw error(409, 21, "this e-mail address is already registered");
        }
        if (b.hasNonNull("username")) {
            String name = b.get("username").asText().trim();
            if (name.isEmpty() || find(u -> u != me && name.equalsIgnoreCase(u.username)) != null) {
                throw error(409, 26, "this user name is missing or already taken");
            }
        }
        if (b.hasNonNull("password") && !b.get("password").asText().isEmpty()) {
            if (b.get("password").asText().length() < 6) throw error(400, 22, "the password needs at least 6 characters");
            me.password = b.get("password").asText();
        }
        for (String field : USER_FIELDS) {
            // a user without e-mail address or name keeps it null; neither is ever cleared
            if (b.has(field) && !(b.get(field).isNull() && (field.equals("email") || field.equals("username")))) {
                setField(me, field, b.get(field).isNull() ? null : b.get(field).asText().trim());
            }
        }
        return me;
    }

    private static void setField(User user, String field, String value) {
        switch (field) {
            case "username": user.username = value; break;
            case "email": user.email = value; break;
            case "first_name": user.firstName = value; break;
            case "last_name": user.lastName = value; break;
            case "phone": user.phone = value; break;
            default: user.statusMessage = value;
        }
    }

    private User user(User me, String id) {
        if (id.equals("current")) return me;
        User user = users.get(number(id));
        if (user == null) throw error(404, 3, "no such user");
        return user;
    }

    /** Items of a list that only its owner may read. */
    private <T> List<T> own(User me, User owner, Iterable<T> items, java.util.function.Predicate<T> filter) {
        if (me != owner) throw error(403, 1, "only the current user can read this");
        List<T> result = new ArrayList<>();
        items.forEach(item -> {
            if (filter.test(item)) result.add(item);
        });
        return result;
    }

    private List<User> search(User me, String text) {
        String query = text == null ? "" : text.trim().toLowerCase();
        List<User> result = new ArrayList<>();
        if (query.isEmpty()) return result;
        for (User u : users.values()) {
            if (u != me && (contains(u.username, query) || contains(u.firstName, query) || contains(u.lastName, query)
                    || query.equalsIgnoreCase(u.email))) {
                result.add(u);
            }
        }
        return result;
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase().contains(query);
    }

    /** Friends of friends first (most common friends first), then other named users. */
    private List<User> suggestedFriends(User me) {
        Set<Long> mine = friendsOf(me.id);
        List<User> result = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && !mine.contains(u.id) && u.username != null) result.add(u);
        }
        result.sort(Comparator.comparingInt((User u) -> -commonFriends(me, u)).thenComparingLong(u -> u.id));
        return result.subList(0, Math.min(20, result.size()));
    }

    private ObjectNode userJson(User u, User viewer) {
        ObjectNode o = mapper.createObjectNode().put("id", u.id).put("username", u.username);
        boolean self = viewer != null && viewer.id == u.id;
        o.put("email", self ? u.email : null);
        o.put("first_name", u.firstName).put("last_name", u.lastName);
        o.put("phone", self ? u.phone : null);
        o.put("status_message", u.statusMessage == null ? "" : u.statusMessage).put("facebook_connect", u.facebook != null);
        o.put("number_of_common_friends", viewer == null || self ? 0 : commonFriends(viewer, u));
        o.put("number_of_trades", (int) trades.values().stream().filter(t -> t.state.equals("accepted") && (t.from == u.id || t.to == u.id)).count());
        o.set("image", u.image);
        if (self) {
            o.put("push_notification_channel", "user_" + u.id);
            o.set("settings", u.settings);
        }
        return o;
    }

    private ObjectNode updateSettings(User me, JsonNode b) {
        for (String field : new String[]{"contest_answered", "newsletter", "use_billing_address_as_shipping_address"}) {
            if (b.hasNonNull(field)) me.settings.put(field, b.get(field).asBoolean());
        }
        for (String field : new String[]{"billing_address", "shipping_address"}) {
            if (b.has(field)) {
                if (b.get(field).isObject()) {
                    birthday(b.get(field));
                    me.settings.set(field, b.get(field));
                } else {
                    me.settings.putObject(field);
                }
            }
        }
        return me.settings;
    }

    // ------------------------------------------------------------------ friends and likes

    private Set<Long> friendsOf(long user) {
        return friends.computeIfAbsent(user, k -> new TreeSet<>());
    }

    private int commonFriends(User a, User b) {
        Set<Long> common = new HashSet<>(friendsOf(a.id));
        common.retainAll(friendsOf(b.id));
        return common.size();
    }

    private void befriend(long a, long b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
        friendRequests.removeIf(r -> r.requester == a && r.addressee == b || r.requester == b && r.addressee == a);
    }

    private ArrayNode friendships(User user, User viewer) {
        ArrayNode list = mapper.createArrayNode();
        for (long friend : friendsOf(user.id)) {
            list.add(friendshipJson(user.id, users.get(friend), viewer));
        }
        return list;
    }

    private ObjectNode friendshipJson(long user, User friend, User viewer) {
        ObjectNode o = mapper.createObjectNode();
        o.set("friend", userJson(friend, viewer));
        return o.put("friend_id", friend.id).put("user_id", user);
    }

    private ObjectNode requestJson(FriendRequest r, User viewer) {
        ObjectNode o = mapper.createObjectNode();
        o.set("requester", userJson(users.get(r.requester), viewer));
        return o.put("requester_id", r.requester).put("addressee_id", r.addressee).put("time_created", TIME.format(r.time));
    }

    private FriendRequest findRequest(long requester, long addressee) {
        for (FriendRequest r : friendRequests) {
            if (r.requester == requester && r.addressee == addressee) return r;
        }
        return null;
    }

    private ObjectNode requestFriend(User me, JsonNode b) {
        User other = user(me, b.path("addressee_id").asText("0"));
        if (other == me) throw error(400, 1, "you can't befriend yourself");
        if (friendsOf(me.id).contains(other.id)) throw error(409, 160, "you are already friends");
        FriendRequest request = findRequest(me.id, other.id);
        if (request == null) {
            request = new FriendRequest();
            request.requester = me.id;
            request.addressee = other.id;
            request.time = Instant.now();
            friendRequests.add(request);
            notify(other.id, 21, name(me) + " wants to be your friend.", me.image);
        }
        return requestJson(request, me);
    }

    private Object cancelRequest(User me, String otherId) {
        User other = user(me, otherId);
        if (!friendRequests.removeIf(r -> r.requester == me.id && r.addressee == other.id || r.requester == other.id && r.addressee == me.id)) {
            throw error(404, 3, "no friend request between you and this user");
        }
        return mapper.createObjectNode();
    }

    private ObjectNode acceptFriend(User me, JsonNode b) {
        User other = user(me, b.path("friend_id").asText("0"));
        if (friendsOf(me.id).contains(other.id)) throw error(409, 160, "you are already friends");
        if (findRequest(other.id, me.id) == null) throw error(404, 3, "this user has not asked you to be friends");
        befriend(me.id, other.id);
        notify(other.id, 22, name(me) + " accepted your friend request.", me.image);
        return friendshipJson(me.id, other, me);
    }

    private Object unfriend(User me, String otherId) {
        User other = user(me, otherId);
        if (!friendsOf(me.id).remove(other.id)) throw error(404, 3, "you are not friends");
        friendsOf(other.id).remove(me.id);
        return mapper.createObjectNode();
    }

    private ObjectNode likeJson(long user, long deal) {
        return mapper.createObjectNode().put("user_id", user).put("deal_id", deal);
    }

    private ObjectNode like(User me, JsonNode b) {
        ObjectNode deal = deal(b.path("deal_id").asText("0"));
        likes.computeIfAbsent(me.id, k -> new TreeSet<>()).add(deal.get("id").asLong());
        return likeJson(me.id, deal.get("id").asLong());
    }

    private Object unlike(User me, String dealId) {
        if (!likes.getOrDefault(me.id, new HashSet<>()).remove(number(dealId))) throw error(404, 3, "you don't like this deal");
        return mapper.createObjectNode();
    }

    // ------------------------------------------------------------------ catalogue

    private Object deals(Request q) {
        List<String> p = q.path;
        int n = p.size();
        String m = q.method;
        if (n == 1 && m.equals("GET")) return wrap("deals", list(deals.values(), d -> dealJson(d, false)));
        if (n < 2) throw error(404, 3, "no such endpoint");
        ObjectNode deal = deal(p.get(1));
        if (n == 2 && m.equals("GET")) return wrap("deal", dealJson(deal, true));
        if (n == 3 && p.get(2).equals("products") && m.equals("GET")) return wrap("products", products(deal, q));
        if (n == 3 && p.get(2).equals("dealPrices")) {
            User me = me(q);
            if (m.equals("GET")) return wrap("dealPrices", list(validPrices(me.id, deal.get("id").asLong()), this::priceJson));
            if (m.equals("POST")) return wrap("dealPrice", priceJson(createPrice(me, deal)));
        }
        throw error(404, 3, "no such endpoint");
    }

    private ObjectNode deal(String id) {
        ObjectNode deal = deals.get(number(id));
        if (deal == null) throw error(404, 3, "no such deal");
        return deal;
    }

    private ObjectNode dealJson(ObjectNode d, boolean details) {
        long id = d.get("id").asLong();
        ObjectNode o = mapper.createObjectNode().put("id", id);
        for (String field : DEAL_FIELDS) {
            o.set(field, d.get(field));
        }
        o.put("link_url", absolute(d.path("link_url").asText(null)));
        o.put("likes", likes.values().stream().filter(s -> s.contains(id)).count());
        o.put("time_redeem_end", TIME.format(redeemEnd(d)));
        for (String image : DEAL_IMAGES) {
            o.set("image_" + image, image("deal-" + id + "-" + image));
        }
        if (details) {
            o.set("attributes", d.get("attributes"));
            ArrayNode list = o.putArray("products");
            for (JsonNode product : d.path("products")) {
                list.add(productJson(product, false));
            }
        }
        return o;
    }

    private Instant redeemEnd(JsonNode deal) {
        return started.plus(Duration.ofDays(deal.path("redeem_days").asLong(90)));
    }

    private ObjectNode productJson(JsonNode p, boolean configuration) {
        ObjectNode o = mapper.createObjectNode().put("id", p.get("id").asLong());
        for (String field : PRODUCT_FIELDS) {
            o.set(field, p.get(field));
        }
        o.putArray("images").add(image("product-" + p.get("id").asLong()));
        if (configuration) {
            o.set("configuration", p.get("configuration"));
        }
        return o;
    }

    /** #34 (limit) and #35 (configuration=option:value,...: products that have all these values). */
    private ArrayNode products(ObjectNode deal, Request q) {
        Map<String, String> wanted = new HashMap<>();
        String configuration = q.param("configuration");
        if (configuration != null && !configuration.isEmpty()) {
            for (String pair : configuration.split(",")) {
                String[] kv = pair.split(":");
                if (kv.length != 2) throw error(400, 1, "configuration is option:value,...");
                wanted.put(kv[0].trim(), kv[1].trim());
            }
        }
        int limit = q.param("limit") == null ? Integer.MAX_VALUE : (int) number(q.param("limit"));
        ArrayNode list = mapper.createArrayNode();
        for (JsonNode p : deal.path("products")) {
            boolean match = true;
            for (Map.Entry<String, String> e : wanted.entrySet()) {
                match &= e.getValue().equals(p.path("configuration").path(e.getKey()).asText());
            }
            if (match && list.size() < limit) list.add(productJson(p, true));
        }
        return list;
    }

    private ObjectNode categoryJson(ObjectNode c) {
        ObjectNode o = mapper.createObjectNode().put("id", c.get("id").asLong()).put("name", c.get("name").asText());
        o.set("icon", image("category-" + c.get("id").asLong()));
        return o.put("rank", c.path("rank").asInt());
    }

    private ArrayNode cardUnits(ObjectNode only) {
        ArrayNode list = mapper.createArrayNode();
        for (ObjectNode deal : deals.values()) {
            if (only == null || only == deal) {
                for (JsonNode unit : deal.path("card_units")) {
                    list.add(cardUnitJson(deal.get("id").asLong(), unit.get("number").asLong()));
                }
            }
        }
        return list;
    }

    private ObjectNode cardUnitJson(long deal, long number) {
        ObjectNode o = mapper.createObjectNode().put("name", unit(deal, number).get("name").asText()).put("deal_id", deal).put("number", number);
        o.set("image", image("card-" + deal + "-" + number));
        return o;
    }

    private JsonNode unit(long deal, long number) {
        ObjectNode d = deals.get(deal);
        if (d != null) {
            for (JsonNode unit : d.path("card_units")) {
                if (unit.get("number").asLong() == number) return unit;
            }
        }
        throw error(404, 3, "no card unit " + deal + "/" + number);
    }

    // ------------------------------------------------------------------ cards, credits, codes

    private void addCards(long user, long deal, long number, int quantity) {
        unit(deal, number);
        Map<List<Long>, Integer> own = cards.computeIfAbsent(user, k -> new LinkedHashMap<>());
        int left = own.getOrDefault(List.of(deal, number), 0) + quantity;
        if (left < 0) throw error(409, 1, "not enough cards " + deal + "/" + number);
        if (left == 0) {
            own.remove(List.of(deal, number));
        } else {
            own.put(List.of(deal, number), left);
        }
    }

    private int quantity(long user, long deal, long number) {
        return cards.getOrDefault(user, Map.of()).getOrDefault(List.of(deal, number), 0);
    }

    private ArrayNode cardsOf(long user, String dealFilter) {
        ArrayNode list = mapper.createArrayNode();
        List<Map.Entry<List<Long>, Integer>> own = new ArrayList<>(cards.getOrDefault(user, Map.of()).entrySet());
        own.sort(Comparator.comparing((Map.Entry<List<Long>, Integer> e) -> e.getKey().get(0)).thenComparing(e -> e.getKey().get(1)));
        for (Map.Entry<List<Long>, Integer> e : own) {
            if (dealFilter == null || e.getKey().get(0) == number(dealFilter)) {
                list.add(mapper.createObjectNode().put("deal_id", e.getKey().get(0)).put("number", e.getKey().get(1))
                        .put("quantity", e.getValue()).put("user_id", user));
            }
        }
        return list;
    }

    private ObjectNode creditJson(Credit c) {
        ObjectNode o = mapper.createObjectNode().put("id", c.id).put("user_id", c.user);
        if (c.opened) {
            ArrayNode units = o.putArray("card_units");
            c.cardUnits.forEach(u -> units.add(cardUnitJson(u[0], u[1])));
            ArrayNode prizes = o.putArray("instant_prize_cards");
            prizeCards.values().stream().filter(p -> c.prizes.contains(p.id)).forEach(p -> prizes.add(prizeCardJson(p)));
        }
        return o;
    }

    /** Opening a credit moves its card units and instant prizes to the user, once. */
    private ObjectNode openCredit(User me, String id) {
        Credit credit = credits.get(number(id));
        if (credit == null || credit.user != me.id || credit.opened) throw error(410, 30, "this credit is already used or does not exist");
        for (long[] unit : credit.cardUnits) {
            addCards(me.id, unit[0], unit[1], 1);
        }
        List<Long> cardIds = new ArrayList<>();
        for (long prize : credit.prizes) {
            cardIds.add(givePrize(me.id, prize).id);
        }
        credit.prizes = cardIds;
        credit.opened = true;
        return creditJson(credit);
    }

    private PrizeCard givePrize(long user, long prize) {
        if (!instantPrizes.containsKey(prize)) throw error(404, 3, "no such instant prize");
        PrizeCard card = new PrizeCard();
        card.id = next("prizeCard");
        card.prize = prize;
        card.user = user;
        card.voucher = String.format("IP%04d-%06d", card.id, random.nextInt(1000000));
        prizeCards.put(card.id, card);
        return card;
    }

    private ObjectNode prizeCardJson(PrizeCard c) {
        ObjectNode prize = instantPrizes.get(c.prize);
        ObjectNode o = mapper.createObjectNode().put("id", c.id);
        ObjectNode p = o.putObject("instant_prize").put("id", c.prize).put("name", prize.get("name").asText());
        p.set("image_card", image("prize-" + c.prize + "-card"));
        p.set("image_product", image("prize-" + c.prize + "-product"));
        o.putObject("redemption_info").put("code", c.voucher);
        o.set("user", userJson(users.get(c.user), users.get(c.user)));
        return o.put("webview_url", base + "pages/prize/" + c.id);
    }

    /** 170: used by you, 171: used by someone else, 172: no such code. */
    private ObjectNode redeemCode(User me, String text) {
        Code code = codes.get(text.trim().toUpperCase());
        if (code == null) throw error(404, 172, "this code does not exist");
        if (code.redeemedBy != null) {
            if (code.redeemedBy == me.id) throw error(409, 170, "you have already used this code");
            throw error(409, 171, "this code has already been used");
        }
        ObjectNode o = mapper.createObjectNode().put("code", code.code);
        if (code.link != null) {
            PartnerLink link = code.link;
            if (link.creator == me.id) throw error(409, 170, "this is your own link");
            if (link.giftDeal > 0) {
                addCards(link.creator, link.giftDeal, link.giftNumber, -1);
                addCards(me.id, link.giftDeal, link.giftNumber, 1);
                o.put("type", "card").set("card_unit", cardUnitJson(link.giftDeal, link.giftNumber));
                notify(me.id, 14, name(users.get(link.creator)) + " sent you a card.", users.get(link.creator).image);
            }
            if (!friendsOf(me.id).contains(link.creator)) {
                befriend(me.id, link.creator);
                notify(link.creator, 22, name(me) + " is now your friend.", me.image);
            }
            Credit reward = new Credit();
            reward.id = next("credit");
            reward.user = link.creator;
            welcomeCredit.path("card_units").forEach(u -> reward.cardUnits.add(new long[]{u.get("deal_id").asLong(), u.get("number").asLong()}));
            credits.put(reward.id, reward);
            notify(link.creator, 31, name(me) + " used your link: a new credit is waiting for you.", me.image);
        } else if (code.prize > 0) {
            o.put("type", "instant_prize").set("instant_prize_card", prizeCardJson(givePrize(me.id, code.prize)));
        } else {
            addCards(me.id, code.deal, code.number, 1);
            o.put("type", "card").set("card_unit", cardUnitJson(code.deal, code.number));
        }
        code.redeemedBy = me.id;
        return wrap("code", o);
    }

    /** A link that befriends its user with the creator and may hand over one of the creator's cards. */
    private ObjectNode createPartnerLink(User me, JsonNode b) {
        JsonNode data = b.path("data");
        if (!data.isObject()) throw error(400, 1, "data is needed");
        if (data.path("become_friend_with").path("id").asLong(me.id) != me.id) throw error(403, 1, "links can only be made for yourself");
        PartnerLink link = new PartnerLink();
        link.creator = me.id;
        link.data = data;
        JsonNode gift = data.path("gift_card");
        if (gift.isObject()) {
            link.giftDeal = gift.path("deal_id").asLong();
            link.giftNumber = gift.path("number").asLong();
            if (quantity(me.id, link.giftDeal, link.giftNumber) < 1) throw error(409, 1, "you don't have this card");
        }
        Code code = new Code();
        code.link = link;
        do {
            code.code = String.format("LINK%06d", random.nextInt(1000000));
        } while (codes.containsKey(code.code));
        codes.put(code.code, code);
        ObjectNode o = mapper.createObjectNode().put("code", code.code).put("credits", 1).put("url", base + "pages/link/" + code.code);
        o.set("data", data);
        return wrap("partnerLink", o);
    }

    // ------------------------------------------------------------------ deal prices

    private List<DealPrice> validPrices(long user, long deal) {
        List<DealPrice> result = new ArrayList<>();
        Instant now = Instant.now();
        for (DealPrice price : dealPrices.values()) {
            if (price.user == user && price.deal == deal && price.validUntil.isAfter(now)) result.add(price);
        }
        return result;
    }

    /** The price falls with each card of the deal the user holds, down to a floor. */
    private DealPrice createPrice(User me, ObjectNode deal) {
        if (!deal.path("variable_pricing").asBoolean()) throw error(400, 1, "this deal has a fixed price");
        JsonNode rule = deal.path("price");
        long held = deal.path("card_units").findValues("number").stream()
                .filter(n -> quantity(me.id, deal.get("id").asLong(), n.asLong()) > 0).count();
        DealPrice price = new DealPrice();
        price.id = next("dealPrice");
        price.user = me.id;
        price.deal = deal.get("id").asLong();
        price.cents = (int) Math.max(rule.path("min_in_cents").asInt(), rule.path("base_in_cents").asInt() - held * rule.path("per_card_in_cents").asInt());
        price.used = Instant.now();
        price.validUntil = price.used.plus(Duration.ofMinutes(priceMinutes));
        dealPrices.put(price.id, price);
        return price;
    }

    private ObjectNode priceJson(DealPrice p) {
        return mapper.createObjectNode().put("id", p.id).put("price_in_cents", p.cents).put("deal_id", p.deal)
                .put("time_used", TIME.format(p.used)).put("time_valid_until", TIME.format(p.validUntil));
    }

    // ------------------------------------------------------------------ orders and payment means

    private Object orders(Request q) {
        List<String> p = q.path;
        User me = me(q);
        if (p.size() == 1 && q.method.equals("GET")) {
            return wrap("orders", list(own(me, me, orders.values(), o -> o.user == me.id), this::orderJson));
        }
        if (p.size() == 1 && q.method.equals("POST")) return wrap("order", orderJson(createOrder(me, q.body)));
        if (p.size() == 2) {
            Order order = orders.get(number(p.get(1)));
            if (order == null || order.user != me.id) throw error(404, 101, "no such order");
            if (q.method.equals("GET")) return wrap("order", orderJson(order));
            if (q.method.equals("PUT")) return wrap("order", orderJson(updateOrder(me, order, q.body)));
        }
        throw error(404, 3, "no such endpoint");
    }

    private ObjectNode product(long id) {
        ObjectNode product = products.get(id);
        if (product == null) throw error(404, 101, "no such product");
        return product;
    }

    /** 10001 unless the user may redeem the deal: all its cards, or a valid price of a variable-price deal. */
    private void checkRedeemable(User me, ObjectNode product) {
        ObjectNode deal = deals.get(product.get("deal_id").asLong());
        long id = deal.get("id").asLong();
        boolean complete = true;
        for (JsonNode unit : deal.path("card_units")) {
            complete &= quantity(me.id, id, unit.get("number").asLong()) > 0;
        }
        boolean priced = deal.path("variable_pricing").asBoolean() && !validPrices(me.id, id).isEmpty();
        if (!(complete || priced) || Instant.now().isAfter(redeemEnd(deal))) {
            throw error(403, 10001, "this deal can't be redeemed: collect all its cards first");
        }
    }

    /** 109 when the birthday given is known and too young for the product. */
    private void checkAge(JsonNode billing, ObjectNode product) {
        LocalDate birthday = birthday(billing);
        if (product.hasNonNull("min_age") && birthday != null
                && Period.between(birthday, LocalDate.now(ZoneOffset.UTC)).getYears() < product.get("min_age").asInt()) {
            throw error(403, 109, "you must be " + product.get("min_age").asInt() + " or older for this product");
        }
    }

    private LocalDate birthday(JsonNode address) {
        String text = address == null ? null : address.path("birthday").asText(null);
        try {
            return text == null || text.isEmpty() ? null : LocalDate.parse(text);
        } catch (RuntimeException e) {
            throw error(400, 1, "birthday is yyyy-MM-dd");
        }
    }

    private Order createOrder(User me, JsonNode b) {
        ObjectNode product = product(b.path("product_id").asLong());
        checkRedeemable(me, product);
        JsonNode billing = b.path("billing_address").isObject() ? b.get("billing_address") : me.settings.get("billing_address");
        checkAge(billing, product);
        Order order = new Order();
        order.id = next("order");
        order.user = me.id;
        order.product = product.get("id").asLong();
        order.time = Instant.now();
        if (product.get("requires_payment").asBoolean()) {
            order.paymentId = 100000 + order.id;
            order.sign = sign(order);
        }
        orders.put(order.id, order);
        return updateOrder(me, order, b);
    }

    private Order updateOrder(User me, Order order, JsonNode b) {
        if (!order.status.equals("reserved")) {
            if (order.status.equals("paid") && "paid".equals(b.path("status").asText(null))) return order;
            throw error(409, 101, "this order is " + order.status + " and can't be changed");
        }
        if (b.hasNonNull("product_id") && b.get("product_id").asLong() != order.product) {
            ObjectNode product = product(b.get("product_id").asLong());
            if (product.get("deal_id").asLong() != product(order.product).get("deal_id").asLong()) throw error(409, 101, "another deal's product");
            order.product = product.get("id").asLong();
            order.sign = order.paymentId > 0 ? sign(order) : null;
        }
        if (b.has("billing_address")) order.billing = b.get("billing_address").isObject() ? b.get("billing_address") : null;
        if (b.has("shipping_address")) order.shipping = b.get("shipping_address").isObject() ? b.get("shipping_address") : null;
        if (b.hasNonNull("use_billing_address_as_shipping_address")) order.useBilling = b.get("use_billing_address_as_shipping_address").asBoolean();
        JsonNode mean = b.path("payment").path("payment_mean");
        if (mean.hasNonNull("id") && mean.get("id").asLong() != 0) {
            if (!Long.valueOf(me.id).equals(paymentMeanOwners.get(mean.get("id").asLong()))) throw error(404, 101, "no such payment mean");
            order.paymentMean = mean.get("id").asLong();
        }
        ObjectNode product = product(order.product);
        checkAge(order.billing != null ? order.billing : me.settings.get("billing_address"), product);
        if ("paid".equals(b.path("status").asText(null))) {
            if (product.get("requires_payment").asBoolean() && !order.paid) throw error(409, 105, "this order is not paid yet");
            complete(order, product);
        }
        return order;
    }

    /** 105 unless the order has what its product needs; then it is paid and the deal price is used up. */
    private void complete(Order order, ObjectNode product) {
        JsonNode shipping = order.useBilling ? order.billing : order.shipping;
        if (product.get("requires_shipping_address").asBoolean() && !complete(shipping, "street", "postal_code", "city")) {
            throw error(409, 105, "a shipping address is needed");
        }
        if (product.get("requires_phone").asBoolean() && !complete(order.billing, "phone")) {
            throw error(409, 105, "a phone number is needed");
        }
        order.status = "paid";
        long deal = product.get("deal_id").asLong();
        dealPrices.values().removeIf(p -> p.user == order.user && p.deal == deal);
    }

    private static boolean complete(JsonNode address, String... fields) {
        for (String field : fields) {
            if (address == null || address.path(field).asText("").isBlank()) return false;
        }
        return true;
    }

    private int amount(Order order) {
        ObjectNode product = product(order.product);
        int price = product.get("price_in_cents").asInt();
        List<DealPrice> prices = validPrices(order.user, product.get("deal_id").asLong());
        if (!prices.isEmpty()) price = prices.get(prices.size() - 1).cents;
        return price + product.path("shipping_costs_in_cents").asInt();
    }

    /** The sign of the order's payment; the payment provider hands it back with the same amount. */
    private String sign(Order order) {
        order.amount = amount(order);
        return hmac("HmacSHA256", order.paymentId + ":" + order.amount, true);
    }

    /**
     * What the payment provider tells the merchant's server once a payment is done: refno (the
     * order's payment id), the amount in cents and the order's sign. Marks the order paid.
     */
    private Object confirmPayment(String refno, JsonNode b) {
        Order order = null;
        for (Order o : orders.values()) {
            if (String.valueOf(o.paymentId).equals(refno) && o.paymentId > 0) order = o;
        }
        if (order == null) throw error(404, 101, "no order with this payment");
        if (!b.path("sign").asText().equals(order.sign) || b.path("amount").asInt() != order.amount) {
            throw error(400, 1, "sign or amount don't match the order");
        }
        if (order.status.equals("reserved")) complete(order, product(order.product));
        order.paid = true;
        return wrap("order", orderJson(order));
    }

    private ObjectNode orderJson(Order order) {
        ObjectNode o = mapper.createObjectNode().put("id", order.id).put("product_id", order.product);
        ObjectNode product = productJson(product(order.product), false);
        o.set("product", product);
        // an order that is paid for carries the price it was signed with: the user's deal price, if it had one
        if (order.paymentId > 0) product.put("price_in_cents", order.amount - product.path("shipping_costs_in_cents").asInt());
        o.put("user_id", order.user).put("status", order.status)
                .put("status_formatted", Character.toUpperCase(order.status.charAt(0)) + order.status.substring(1))
                .put("time_ordered", TIME.format(order.time));
        o.set("billing_address", order.billing);
        o.set("shipping_address", order.shipping);
        o.put("use_billing_address_as_shipping_address", order.useBilling);
        if (order.paymentId > 0) {
            ObjectNode payment = o.putObject("payment").put("id", order.paymentId).put("sign", order.sign);
            payment.set("payment_mean", order.paymentMean == null ? null : paymentMeans.get(order.paymentMean));
        }
        return o;
    }

    private Object paymentMeans(Request q) {
        User me = me(q);
        List<String> p = q.path;
        if (p.size() == 1 && q.method.equals("GET")) {
            return wrap("paymentMeans", list(own(me, me, paymentMeans.keySet(), id -> paymentMeanOwners.get(id) == me.id), paymentMeans::get));
        }
        if (p.size() == 1 && q.method.equals("POST")) {
            JsonNode b = q.body;
            if (b.path("alias").asText("").isEmpty()) throw error(400, 1, "alias is needed");
            for (long id : paymentMeanOwners.keySet()) {
                if (paymentMeanOwners.get(id) == me.id && paymentMeans.get(id).get("alias").asText().equals(b.get("alias").asText())) {
                    return wrap("paymentMean", paymentMeans.get(id));
                }
            }
            long id = next("paymentMean");
            ObjectNode mean = mapper.createObjectNode().put("id", id);
            for (String field : new String[]{"alias", "card_number_suffix", "expiry_date", "holder", "type"}) {
                mean.put(field, b.path(field).asText(""));
            }
            paymentMeans.put(id, mean);
            paymentMeanOwners.put(id, me.id);
            return wrap("paymentMean", mean);
        }
        if (p.size() == 2 && q.method.equals("DELETE")) {
            long id = number(p.get(1));
            if (!Long.valueOf(me.id).equals(paymentMeanOwners.get(id))) throw error(404, 3, "no such payment mean");
            paymentMeanOwners.remove(id);
            return wrap("paymentMean", paymentMeans.remove(id));
        }
        throw error(404, 3, "no such endpoint");
    }

    // ------------------------------------------------------------------ trades

    private Object trades(Request q) {
        User me = me(q);
        List<String> p = q.path;
        if (p.size() == 1 && q.method.equals("GET")) {
            Long from = party(me, q.param("from_user_id"));
            Long to = party(me, q.param("to_user_id"));
            List<String> states = q.query.getOrDefault("state[]", List.of());
            List<Trade> result = new ArrayList<>();
            for (Trade t : trades.values()) {
                if ((t.from == me.id || t.to == me.id) && (from == null || t.from == from) && (to == null || t.to == to)
                        && (states.isEmpty() || states.contains(t.state))) {
                    result.add(t);
                }
            }
            return wrap("trades", list(result, t -> tradeJson(t, me)));
        }
        if (p.size() == 1 && q.method.equals("POST")) return wrap("trade", tradeJson(createTrade(me, q.body), me));
        if (p.size() == 2 && q.method.equals("PUT")) {
            Trade trade = trades.get(number(p.get(1)));
            if (trade == null || trade.from != me.id && trade.to != me.id) throw error(404, 3, "no such trade");
            return wrap("trade", tradeJson(changeTrade(me, trade, q.body.path("state").asText("")), me));
        }
        throw error(404, 3, "no such endpoint");
    }

    private Long party(User me, String value) {
        return value == null ? null : value.equals("current") ? me.id : number(value);
    }

    /**
     * The sender is the current user. "accepted" hands the cards over at once (a card sent to a
     * friend), "sent" offers the trade to the other user, "suggested" keeps it as a draft.
     */
    private Trade createTrade(User me, JsonNode b) {
        long from = b.path("from_user").path("id").asLong(me.id);
        if (from != me.id) throw error(403, 1, "trades are made by the current user");
        User to = user(me, b.path("to_user").path("id").asText("0"));
        if (to == me) throw error(400, 1, "you can't trade with yourself");
        String state = b.path("state").asText("sent");
        if (!List.of("accepted", "sent", "suggested").contains(state)) throw error(400, 1, "a new trade is accepted, sent or suggested");
        Trade trade = new Trade();
        trade.from = me.id;
        trade.to = to.id;
        for (JsonNode c : b.path("trade_cards")) {
            long giver = c.path("user_id").asLong(me.id);
            if (giver != me.id && giver != to.id) throw error(400, 1, "a trade card belongs to one of both users");
            long[] card = {c.path("deal_id").asLong(), c.path("number").asLong(), Math.max(1, c.path("quantity").asInt(1)), giver};
            if (quantity(giver, card[0], card[1]) < card[2]) throw error(409, 1, "not enough cards " + card[0] + "/" + card[1]);
            trade.cards.add(card);
        }
        if (trade.cards.isEmpty()) throw error(400, 1, "a trade needs cards");
        trade.id = next("trade");
        trade.state = state;
        trade.updated = Instant.now();
        if (state.equals("accepted")) {
            swap(trade);
            notify(to.id, 14, name(me) + " sent you a card.", me.image);
        } else if (state.equals("sent")) {
            notify(to.id, 11, name(me) + " offers you a trade.", me.image);
        }
        trades.put(trade.id, trade);
        return trade;
    }

    private void swap(Trade trade) {
        for (long[] card : trade.cards) {
            if (quantity(card[3], card[0], card[1]) < card[2]) throw error(409, 1, "not enough cards " + card[0] + "/" + card[1]);
        }
        for (long[] card : trade.cards) {
            long taker = card[3] == trade.from ? trade.to : trade.from;
            addCards(card[3], card[0], card[1], (int) -card[2]);
            addCards(taker, card[0], card[1], (int) card[2]);
        }
    }

    private Trade changeTrade(User me, Trade trade, String state) {
        boolean receiver = trade.to == me.id;
        String change = trade.state + ">" + state;
        switch (change) {
            case "sent>accepted":
            case "sent>declined":
                if (!receiver) throw error(403, 1, "only the receiver answers a trade");
                if (state.equals("accepted")) swap(trade);
                notify(trade.from, state.equals("accepted") ? 12 : 13,
                        name(me) + (state.equals("accepted") ? " accepted" : " declined") + " your trade.", me.image);
                break;
            case "sent>cancelled":
            case "suggested>sent":
            case "suggested>rejected":
                if (receiver) throw error(403, 1, "only the sender changes this trade");
                if (state.equals("sent")) notify(trade.to, 11, name(me) + " offers you a trade.", me.image);
                break;
            default:
                if (!trade.state.equals(state)) throw error(409, 1, "this trade is " + trade.state + " and can't become " + state);
        }
        trade.state = state;
        trade.updated = Instant.now();
        return trade;
    }

    private ObjectNode tradeJson(Trade t, User viewer) {
        ObjectNode o = mapper.createObjectNode().put("id", t.id);
        o.set("from_user", userJson(users.get(t.from), viewer));
        o.set("to_user", userJson(users.get(t.to), viewer));
        o.put("state", t.state).put("time_updated", TIME.format(t.updated));
        ArrayNode list = o.putArray("trade_cards");
        for (long[] c : t.cards) {
            list.addObject().put("deal_id", c[0]).put("number", c[1]).put("quantity", c[2]).put("user_id", c[3]).put("trade_id", t.id);
        }
        return o;
    }

    // ------------------------------------------------------------------ notifications

    private void notify(long user, int code, String text, ObjectNode image) {
        Note note = new Note();
        note.id = next("notification");
        note.user = user;
        note.code = code;
        note.text = text;
        note.image = image;
        note.time = Instant.now();
        notes.put(note.id, note);
    }

    private Object notifications(Request q) {
        User me = me(q);
        List<String> p = q.path;
        List<Note> mine = new ArrayList<>();
        notes.values().stream().filter(n -> n.user == me.id).forEach(n -> mine.add(0, n));
        if (p.size() == 1 && q.method.equals("GET")) return wrap("notifications", list(mine, this::noteJson));
        if (p.size() == 1 && q.method.equals("PUT")) {
            mine.forEach(n -> mark(n, q.body));
            return wrap("notifications", list(mine, this::noteJson));
        }
        if (p.size() == 2 && q.method.equals("PUT")) {
            Note note = notes.get(number(p.get(1)));
            if (note == null || note.user != me.id) throw error(404, 3, "no such notification");
            mark(note, q.body);
            return wrap("notification", noteJson(note));
        }
        throw error(404, 3, "no such endpoint");
    }

    private static void mark(Note note, JsonNode b) {
        if (b.hasNonNull("seen")) note.seen = b.get("seen").asBoolean();
        if (b.hasNonNull("consumed")) note.consumed = b.get("consumed").asBoolean();
    }

    private ObjectNode noteJson(Note n) {
        ObjectNode o = mapper.createObjectNode().put("id", n.id).put("code", n.code).put("text", n.text).put("seen", n.seen)
                .put("consumed", n.consumed);
        o.set("image", n.image);
        return o.put("time_created", TIME.format(n.time));
    }

    // ------------------------------------------------------------------ uploads, images, pages

    /** Upload data as an S3 POST form wants it: a key, a policy naming it and the policy's signature. */
    private Object createUpload(User me) {
        String key = "u" + me.id + "-" + next("upload") + "-" + Integer.toHexString(random.nextInt());
        ObjectNode policy = mapper.createObjectNode().put("expiration", TIME.format(Instant.now().plus(Duration.ofHours(1))) + "Z");
        ArrayNode conditions = policy.putArray("conditions");
        conditions.addObject().put("key", key);
        conditions.addArray().add("content-length-range").add(0).add(MAX_UPLOAD);
        String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        uploads.put(key, new Upload());
        return wrap("awsS3Upload", mapper.createObjectNode().put("key", key).put("policy", encoded).put("signature", hmac("HmacSHA1", encoded, false)));
    }

    private Raw receiveUpload(Request q) {
        Map<String, Object[]> parts = ApiServer.parseMultipart(q.contentType, q.raw);
        String key = text(parts, "key");
        String policy = text(parts, "policy");
        Upload upload = key == null ? null : uploads.get(key);
        // Only the key, policy and signature fields are checked here; S3 also rejects a signed
        // POST form that has no AWSAccessKeyId field, and this stub never looks for one.
        if (upload == null || upload.bytes != null || policy == null || !hmac("HmacSHA1", policy, false).equals(text(parts, "signature"))) {
            return s3Reply(403, "AccessDenied", "invalid key, policy or signature");
        }
        try {
            JsonNode decoded = mapper.readTree(Base64.getDecoder().decode(policy));
            String expiration = decoded.path("expiration").asText().replace("Z", "");
            // Only the first condition, the key, is compared with the form, along with the
            // expiration; S3 checks every condition of the policy against the form fields.
            if (!key.equals(decoded.path("conditions").path(0).path("key").asText())
                    || Instant.now().isAfter(java.time.LocalDateTime.parse(expiration).toInstant(ZoneOffset.UTC))) {
                return s3Reply(403, "AccessDenied", "policy expired or for another key");
            }
        } catch (IOException | RuntimeException e) {
            return s3Reply(400, "InvalidPolicyDocument", "policy is not readable");
        }
        Object[] file = parts.get("file");
        if (file == null) return s3Reply(400, "InvalidArgument", "file is missing");
        if (((byte[]) file[1]).length > MAX_UPLOAD) return s3Reply(400, "EntityTooLarge", "the file is larger than the policy allows");
        upload.bytes = (byte[]) file[1];
        upload.contentType = text(parts, "Content-Type") != null ? text(parts, "Content-Type") : String.valueOf(file[0]);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(upload.bytes));
            if (image != null) {
                upload.width = image.getWidth();
                upload.height = image.getHeight();
            }
        } catch (IOException ignored) {
            // not an image ImageIO knows: stored without dimensions
        }
        // S3 accepts only 200, 201 and 204 here and falls back to 204 for any other value. This
        // stub replies with whatever number is given, and text that is not a number throws the 404
        // error from number.
        int status = (int) number(text(parts, "success_action_status") == null ? "204" : text(parts, "success_action_status"));
        // S3's 201 reply also carries Bucket and ETag elements; this one has only Location and
        // Key.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PostResponse><Location>" + base + "uploads/" + key
                + "</Location><Key>" + key + "</Key></PostResponse>";
        return new Raw(status, "application/xml", status == 201 ? xml.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    private static String text(Map<String, Object[]> parts, String name) {
        Object[] part = parts.get(name);
        return part == null ? null : new String((byte[]) part[1], StandardCharsets.UTF_8);
    }

    private static Raw s3Reply(int status, String code, String message) {
        // S3 error documents also carry RequestId and HostId elements; these replies have only
        // Code and Message.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>";
        return new Raw(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private Raw upload(String key) {
        Upload upload = uploads.get(key);
        return upload == null || upload.bytes == null ? notFoundPage() : new Raw(200, upload.contentType, upload.bytes);
    }

    private ObjectNode image(String name) {
        int[] image = images.get(name);
        return imageNode(base + "images/" + name + ".png", image[1], image[2]);
    }

    private ObjectNode imageNode(String url, int width, int height) {
        ObjectNode o = mapper.createObjectNode().put("url", url);
        // One URL per screen density, as an image host has them; each serves the same picture.
        ObjectNode versions = o.putObject("versions");
        for (String dpi : new String[] {"mdpi", "hdpi", "xhdpi", "xxhdpi"}) {
            versions.put(dpi, url + "?dpi=" + dpi);
        }
        o.putObject("dimensions").put("width", width).put("height", height);
        return o;
    }

    /** A plain solid PNG in the image's colour and size. */
    private Raw png(String file) {
        int[] image = file.endsWith(".png") ? images.get(file.substring(0, file.length() - 4)) : null;
        if (image == null) return notFoundPage();
        BufferedImage picture = new BufferedImage(image[1], image[2], BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image[2]; y++) {
            for (int x = 0; x < image[1]; x++) {
                picture.setRGB(x, y, image[0]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Raw(200, "image/png", out.toByteArray());
    }

    /** pages/<name> from the seed; pages/prize/<id> for an instant prize card; pages/link/<code> for a partner link. */
    private Raw page(List<String> p) {
        String title;
        String text;
        if (p.size() == 2 && pages.containsKey(p.get(1))) {
            title = Character.toUpperCase(p.get(1).charAt(0)) + p.get(1).substring(1).replace('_', ' ');
            text = pages.get(p.get(1));
        } else if (p.size() == 3 && p.get(1).equals("prize") && prizeCards.containsKey(number(p.get(2)))) {
            PrizeCard card = prizeCards.get(number(p.get(2)));
            title = instantPrizes.get(card.prize).get("name").asText();
            text = "Show this code to redeem your prize: " + card.voucher;
        } else if (p.size() == 3 && p.get(1).equals("link") && codes.containsKey(p.get(2)) && codes.get(p.get(2)).link != null) {
            title = name(users.get(codes.get(p.get(2)).link.creator)) + " invites you";
            text = "Scan or enter the code " + p.get(2) + " in the app.";
        } else {
            return notFoundPage();
        }
        return htmlPage(200, title, text);
    }

    private static Raw htmlPage(int status, String title, String text) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n<body><h1>"
                + escape(title) + "</h1><p>" + escape(text) + "</p></body></html>\n";
        return new Raw(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Raw notFoundPage() {
        return htmlPage(404, "Not found", "There is nothing here.");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ helpers

    private String hmac(String algorithm, String data, boolean hex) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret, algorithm));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            if (!hex) return Base64.getEncoder().encodeToString(digest);
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String absolute(String url) {
        return url == null || url.contains("://") ? url : base + url;
    }

    private static String name(User user) {
        return user.username != null ? user.username : "A collector";
    }

    private User find(java.util.function.Predicate<User> test) {
        for (User u : users.values()) {
            if (test.test(u)) return u;
        }
        return null;
    }

    private long next(String kind) {
        return counters.merge(kind, 1L, Long::sum);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw error(404, 3, "not an id: " + text);
        }
    }

    private <T> ArrayNode list(Iterable<T> items, java.util.function.Function<T, JsonNode> json) {
        ArrayNode list = mapper.createArrayNode();
        items.forEach(item -> list.add(json.apply(item)));
        return list;
    }

    private ObjectNode wrap(String key, JsonNode value) {
        ObjectNode o = mapper.createObjectNode();
        o.set(key, value);
        return o;
    }

    static ApiException error(int http, int code, String message) {
        return new ApiException(http, code, message);
    }
}
