/*
 * Wraps a JSON REST API behind one asynchronous method per operation. Each public method builds a
 * relative path, sometimes with a query string or a JSON body from the shared ObjectMapper, and
 * picks a JsonResponseParser for the expected entity type. It then hands these to an inherited
 * request method (get, post, put, delete, postJson, postBytes or request), together with the
 * caller's listener and a QueryOptions. Paths under users/current are precomputed in static
 * fields, while reads for another user take an explicit id. Callbacks that are ApiResponseListener
 * instances are wrapped in ApiRequest by createHandler, and createResponse makes the inherited
 * response objects QueryOptions.
 */
package ch.miveno.api;

import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Category;
import ch.miveno.entities.CodeRedemption;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealLike;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.DealPrice;
import ch.miveno.entities.ImageUploadData;
import ch.miveno.entities.InstantPrizeCard;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Order;
import ch.miveno.entities.PartnerLinkRequest;
import ch.miveno.entities.PartnerLinkResponse;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;
import ch.miveno.entities.UserSettings;
import ch.miveno.query.QueryOptions;
import ch.miveno.api.listener.ResponseErrorHandler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import net.brineza.util.json.JsonResponseParser;
import net.brineza.util.json.async.AsyncClient;
import net.brineza.util.json.async.HttpRequest;
import net.brineza.util.json.async.ResponseHandler;
import net.brineza.util.json.client.AsyncJsonClient;
import net.brineza.util.json.client.JsonResponseHandler;
import net.brineza.util.json.client.ResponseCallback;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MivenoApiClient extends AsyncJsonClient {

    /**
     * Only updateOrder uses this executor, passing it through QueryOptions.withExecutor; every
     * other method leaves the executor choice to its options or the base class.
     */
    private ExecutorService orderCallbackExecutor;

    /**
     * Resolves to "sessions/current" and is used only by deleteCurrentSession; the
     * session-creating methods post to plain "sessions".
     */
    private static final String sessionsPath = currentPath("sessions");
    private static final String usersPath = currentPath("users");
    /**
     * Static initializers run in textual order and these read usersPath by simple name, so they
     * must stay below it, since a forward reference would not compile; e.g. dealLikesPath is
     * "users/current/dealLikes".
     */
    private static final String dealLikesPath = joinPath(usersPath, "dealLikes");
    private static final String friendshipsPath = joinPath(usersPath, "friendships");
    private static final String friendRequestsPath = joinPath(usersPath, "friendRequests");
    private static final String cardsPath = joinPath(usersPath, "cards");
    private static final String creditsPath = joinPath(usersPath, "credits");
    private static final String settingsPath = joinPath(usersPath, "settings");
    private static final String instantPrizeCardsPath = joinPath(usersPath, "instantPrizeCards");

    public MivenoApiClient(String baseUrl, Executor callbackExecutor, ExecutorService executorService, ExecutorService orderCallbackExecutor, ObjectMapper mapper, String userAgent) {
        super(baseUrl, callbackExecutor, executorService, mapper);
        this.orderCallbackExecutor = orderCallbackExecutor;
        // With FAIL_ON_UNKNOWN_PROPERTIES off, Jackson skips JSON fields the entity classes do not
        // declare instead of throwing, so extra fields added by the server do not break parsing.
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.headers.add("User-Agent", userAgent);
        this.jsonHeaders.add("User-Agent", userAgent);
        // Both header sets get the same User-Agent and Accept-Language, so plain and JSON requests
        // identify alike; the language (e.g. "de") is read once here, so a later change of the
        // default locale is not picked up.
        String locale = Locale.getDefault().getLanguage();
        this.headers.add("Accept-Language", locale);
        this.jsonHeaders.add("Accept-Language",locale);
    }

    /**
     * Posts {"device_identifier": id} to sessions with options marked current and carrying the
     * same identifier as token.
     */
    public QueryOptions createDeviceSession(String deviceIdentifier, ApiResponseListener<Void> v) {
        ObjectNode parameters = this.mapper.createObjectNode().put("device_identifier", deviceIdentifier);
        return this.postSession(v, parameters, this.currentOptions().setToken(deviceIdentifier));
    }

    /**
     * Overload for sessions that need no token or identifier; the options are only marked current.
     */
    private QueryOptions postSession(ApiResponseListener<Void> v, ObjectNode parameters) {
        return this.postSession(v, parameters, this.currentOptions());
    }

    /**
     * Unlike the device and email variants, these options are not marked current, and the access
     * token is stored as identifier rather than token.
     */
    public QueryOptions createFacebookSession(String token, ApiResponseListener<Void> v) {
        ObjectNode parameters = this.mapper.createObjectNode().put("fb_access_token", token);
        return this.postSession(v, parameters, QueryOptions.create().setIdentifier(token));
    }

    public QueryOptions createSessionWithEmail(String email, String password, ApiResponseListener<Void> v) {
        ObjectNode parameters = this.mapper.createObjectNode().put("email", email).put("password", password);
        return this.postSession(v, parameters);
    }

    /**
     * Uses the delete overload without QueryOptions and passes no parser, matching the Void
     * listener.
     */
    public QueryOptions deleteCurrentSession(ApiResponseListener<Void> v) {
        return (QueryOptions)this.delete(sessionsPath, null, v);
    }

    /**
     * Every session creation ends here, with a null parser since the listener expects Void.
     */
    private QueryOptions postSession(ApiResponseListener<Void> v, ObjectNode parameters, QueryOptions options) {
        return (QueryOptions)this.post("sessions", parameters, null, v, options);
    }

    /**
     * Builds a multipart form whose fields (AWSAccessKeyId, key, policy, signature,
     * success_action_status) take the shape of an Amazon S3 POST upload. The key, policy and
     * signature come from an ImageUploadData such as createImageUpload returns, and the key is
     * also used as the file part's file name.
     */
    public QueryOptions uploadImage(String accessKeyId, String uploadUrl, InputStream inputStream, String mimeType,
                                    ImageUploadData imageUploadData, ResponseHandler<QueryOptions> queryOptionsResponseHandler) throws IOException{
        // The whole body, image included, is buffered in memory because postBytes takes a byte
        // array; writeTo reads the input stream to its end.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Charset charset = Charset.forName("utf-8");
        HttpEntity entity = MultipartEntityBuilder.create()
                .setCharset(charset)
                .setMode(HttpMultipartMode.STRICT)
                .addTextBody("Content-Type", mimeType)
                .addTextBody("AWSAccessKeyId", accessKeyId)
                .addTextBody("key", imageUploadData.getKey())
                .addTextBody("policy", imageUploadData.getPolicy())
                .addTextBody("signature", imageUploadData.getSignature())
                .addTextBody("success_action_status", String.valueOf(201))
                .addBinaryBody("file", inputStream, ContentType.create(mimeType), imageUploadData.getKey())
                .build();
        entity.writeTo(output);
        // The entity's Content-Type carries the boundary string the builder generated, so it must
        // be sent with these exact bytes or the parts cannot be split on arrival.
        Header contentType = entity.getContentType();
        HttpRequest.Headers uploadHeaders = (new HttpRequest.Headers()).add(contentType.getName(), contentType.getValue());
        return (QueryOptions)this.postBytes("POST", uploadUrl, output.toByteArray(), uploadHeaders, queryOptionsResponseHandler, null);
    }

    public QueryOptions fetchUrl(String url, ResponseHandler<QueryOptions> handler) {
        return (QueryOptions)this.request("GET", url, null, handler, null);
    }

    /**
     * POSTs username, email, password and the newsletter flag to users; see registerUser.
     */
    public QueryOptions createUserProfile(String name, String email, String password, boolean newsLetter, ApiResponseListener<User> v) {
        return this.registerUser("POST", name, email, password, newsLetter, v, "users");
    }

    /**
     * As in createDeviceSession, the device identifier goes both into the body and into the
     * options as token.
     */
    public QueryOptions registerDeviceUser(String deviceIdentifier, ApiResponseListener<User> v) {
        return this.sendUser("POST", "users", v, this.stringNode("device_identifier", deviceIdentifier),
                this.currentOptions().setToken(deviceIdentifier));
    }

    /**
     * POSTs an empty JSON object to deals/<dealId>/dealPrices, e.g. deals/12/dealPrices.
     */
    public QueryOptions createDealPrice(long dealId, ApiResponseListener<DealPrice> v) {
        return (QueryOptions)this.post(joinPath(joinPath("deals", dealId), "dealPrices"),
            this.mapper.createObjectNode(),
            new JsonResponseParser(DealPrice.class, "dealPrice"), v, this.currentOptions());
    }

    /**
     * Sends the same body as createUserProfile, but as a PUT to users/<userId> instead of a POST
     * to users.
     */
    public QueryOptions updateUserProfile(String name, String email, String password, boolean newsLetter, long userId, ApiResponseListener<User> v) {
        String path = joinPath("users", userId);
        return this.registerUser("PUT", name, email, password, newsLetter, v, path);
    }

    public QueryOptions registerFacebookUser(String token, boolean newsletter, ApiResponseListener<User> v) {
        return this.sendFacebookUser("POST", "users", token, newsletter, v);
    }

    /**
     * Sends {"state": state.value()} as a PUT to trades/<id>.
     */
    public QueryOptions updateTradeState(long id, Trade.State state, ApiResponseListener<Trade> v) {
        ObjectNode params = this.mapper.createObjectNode().put("state", state.value());
        return (QueryOptions)this.put(joinPath("trades", id), params, new JsonResponseParser(Trade.class, "trade"), v, this.currentOptions());
    }

    /**
     * Shared by registerFacebookUser (POST users) and updateUserWithFacebook (PUT users/<id>). As
     * in createFacebookSession, the token becomes the options' identifier and the options are not
     * marked current.
     */
    private QueryOptions sendFacebookUser(String method, String path, String token, boolean subscribeNewsletter, ApiResponseListener<User> v) {
        ObjectNode parameters = this.mapper.createObjectNode()
                .put("fb_access_token", token)
                .put("newsletter", subscribeNewsletter);
        return this.sendUser(method, path, v, parameters, QueryOptions.create().setIdentifier(token));
    }

    /**
     * The path parameter comes last, after the listener; callers pass "users" to create a user or
     * "users/<id>" to update one.
     */
    private QueryOptions registerUser(String method, String username, String email, String password, boolean subscribeNewsletter, ApiResponseListener<User> v, String path) {
        return this.sendUser(method, path, v,
                this.stringNode("username", username)
                        .put("email", email)
                        .put("password", password).put("newsletter", subscribeNewsletter),
                this.currentOptions());
    }

    /**
     * PUTs the whole settings object to users/current/settings.
     */
    public QueryOptions updateSettings(UserSettings settings, ApiResponseListener<UserSettings> v) {
        return (QueryOptions)this.put(settingsPath, settings, new JsonResponseParser(UserSettings.class, "settings"), v, this.currentOptions());
    }

    /**
     * Unlike updateUser, which sends a whole User, this sends only {"image": image} and passes
     * null options.
     */
    public QueryOptions updateUserImage(String image, ApiResponseListener<User> v) {
        ObjectNode parameters = this.mapper.createObjectNode().put("image", image);
        return (QueryOptions)this.put(usersPath, parameters, new JsonResponseParser(User.class, "user"), v, null);
    }

    public QueryOptions createOrder(Order order, ApiResponseListener<Order> v) {
        // POSTs the order to orders with options marked current.
        return (QueryOptions)this.post("orders", order, new JsonResponseParser(Order.class, "order"), v, QueryOptions.create().withCurrent());
    }

    public QueryOptions updateOrder(Order order, ApiResponseListener<Order> v) {
        // Path uses the order's server id, e.g. orders/42. The options are not marked current but
        // carry orderCallbackExecutor, making this the only method here that routes its callback
        // to that executor.
        return (QueryOptions)this.put(joinPath("orders", order.getServerId()), order, new JsonResponseParser(Order.class, "order"), v, QueryOptions.create().withExecutor(this.orderCallbackExecutor));
    }

    public QueryOptions updateUser(User user, ApiResponseListener<User> v) {
        return (QueryOptions)this.put(usersPath, user, new JsonResponseParser(User.class, "user"), v, this.currentOptions());
    }

    public QueryOptions updateUserWithFacebook(String token, long userId, boolean subscribeNewsletter, ApiResponseListener<User> v) {
        String path = joinPath("users", userId);
        return this.sendFacebookUser("PUT", path, token, subscribeNewsletter, v);
    }

    public QueryOptions getUser(long userId, ApiResponseListener<User> v) {
        // Uses the get overload without options, e.g. users/7.
        return (QueryOptions)this.get(joinPath("users", userId), new JsonResponseParser(User.class, "user"), v);
    }

    public QueryOptions getUserCards(long userId, ApiResponseListener<Collection<Card>> v) {
        // buildPath("users", 5, "cards") gives users/5/cards; the anonymous TypeReference keeps
        // the Collection<Card> element type for Jackson, which a plain Class literal cannot carry.
        return (QueryOptions)this.get(buildPath("users", userId, "cards"), new JsonResponseParser(
            new TypeReference<Collection<Card>>(){}, "cards"), v);
    }

    public QueryOptions getUserCardsForDeal(long userId, long dealId, ApiResponseListener<Collection<Card>> v) {
        // Appends the deal filter by hand: userId 5 and dealId 9 give users/5/cards?deal_id=9.
        StringBuilder builder = (new StringBuilder()).append(buildPath("users", userId, "cards"));
        builder.append("?deal_id=");
        builder.append(dealId);
        return (QueryOptions)this.get(builder.toString(), new JsonResponseParser(
            new TypeReference<Collection<Card>>(){}, "cards"), v);
    }

    public QueryOptions getCurrentUser(ResponseErrorHandler<User> v) {
        // Takes a ResponseErrorHandler rather than an ApiResponseListener, so createHandler wraps
        // it in ApiRequest only if that object is also an ApiResponseListener.
        return (QueryOptions)this.get(usersPath, new JsonResponseParser(User.class, "user"), v);
    }

    public QueryOptions searchUsers(String query, ApiResponseListener<List<User>> v) {
        // The query goes through the inherited encode before being placed after q=, giving
        // users?q=<encoded text>.
        return (QueryOptions)this.get(String.format("%s?q=%s", "users", encode(query)),
            new JsonResponseParser(new TypeReference<List<User>>() {}, "users"), v, this.currentOptions());
    }

    public QueryOptions getSuggestedFriends(ApiResponseListener<List<User>> v) {
        // Fixed filter with no user input: users?type=suggested_friends.
        return (QueryOptions)this.get(String.format("%s?type=suggested_friends", "users"),
            new JsonResponseParser(new TypeReference<List<User>>() {}, "users"), v, this.currentOptions());
    }

    public QueryOptions redeemUserCredit(long userId, long creditId, ApiResponseListener<Credit> v) {
        // Redemption is a DELETE on users/<userId>/credits/<creditId>, e.g. users/3/credits/8, and
        // the response is still parsed as a Credit.
        String path = buildPath("users", userId, "credits", creditId);
        return (QueryOptions)this.delete(path, new JsonResponseParser(Credit.class, "credit"), v, this.currentOptions());
    }

    public QueryOptions getUserCredits(long userId, ApiResponseListener<Collection<Credit>> v) {
        return (QueryOptions)this.get(buildPath("users", userId, "credits"), new JsonResponseParser(
            new TypeReference<Collection<Credit>>() {}, "credits"), v);
    }

    public QueryOptions getUserFriendships(long userId, ApiResponseListener<Collection<UserFriendship>> v) {
        return (QueryOptions)this.get(buildPath("users", userId, "friendships"), new JsonResponseParser(
            new TypeReference<Collection<UserFriendship>>(){}, "friendships"), v);
    }

    public QueryOptions getUserFriendRequests(long userId, ApiResponseListener<Collection<UserFriendRequest>> v) {
        return (QueryOptions)this.get(buildPath("users", userId, "friendRequests"), new JsonResponseParser(
            new TypeReference<Collection<UserFriendRequest>>(){}, "friendRequests"), v);
    }

    public QueryOptions getDealPrices(long dealId, ApiResponseListener<Collection<DealPrice>> v) {
        // Same path as createDealPrice, read here with GET and parsed as a collection.
        String path = joinPath(joinPath("deals", dealId), "dealPrices");
        return (QueryOptions)this.get(path,
            new JsonResponseParser(
                new TypeReference<Collection<DealPrice>>() {}, "dealPrices"), v, this.currentOptions());
    }

    public QueryOptions redeemCode(CharSequence code, ApiResponseListener<CodeRedemption> v) {
        // The code's text is appended after codes/ through string concatenation (its toString) and
        // is not passed through encode.
        String path = joinPath("codes", code);
        return (QueryOptions)this.delete(path, new JsonResponseParser(CodeRedemption.class, "code"), v, this.currentOptions());
    }

    public QueryOptions createPartnerLink(PartnerLinkRequest data, ApiResponseListener<PartnerLinkResponse> v) {
        return (QueryOptions)this.post("partnerLinks", data, new JsonResponseParser(PartnerLinkResponse.class, "partnerLink"), v, this.currentOptions());
    }

    public QueryOptions createImageUpload(ApiResponseListener<ImageUploadData> v) {
        // POSTs an empty object; the returned ImageUploadData supplies the key, policy and
        // signature that uploadImage puts into its form.
        return (QueryOptions)this.post("awsS3Uploads", this.emptyNode(),
            new JsonResponseParser(ImageUploadData.class, "awsS3Upload"), v);
    }

    public QueryOptions getDeal(long deal_id, ApiResponseListener<Deal> v) {
        String path = joinPath("deals", deal_id);
        return (QueryOptions)this.get(path,
            new JsonResponseParser(Deal.class, "deal"), v, this.currentOptions());

    }

    public QueryOptions getDealProducts(long deal_id, ApiResponseListener<Collection<Product>> v) {
        // Path is deals/<id>/products?limit=38, sent with the overload that takes no options.
        StringBuilder path = (new StringBuilder()).append(buildPath("deals", deal_id, "products"));
        path.append("?limit=38");
        return (QueryOptions)this.get(path.toString(),
            new JsonResponseParser(new TypeReference<Collection<Product>>() {}, "products"), v);
    }

    public QueryOptions createTrade(Trade data, ApiResponseListener<Trade> v) {
        // POSTs the trade to trades with options marked current.
        return (QueryOptions)this.post("trades", data, new JsonResponseParser(Trade.class, "trade"), v, QueryOptions.create().withCurrent());
    }

    public QueryOptions getCardUnits(ApiResponseListener<Collection<CardUnit>> v) {
        return (QueryOptions)this.get("cardUnits",
            new JsonResponseParser(new TypeReference<Collection<CardUnit>>() {}, "cardUnits"), v);
    }

    public QueryOptions getCardUnitsFor(long id, ApiResponseListener<Collection<CardUnit>> v) {
        // Path is cardUnits/<id>, yet the result is still parsed as a collection under
        // "cardUnits".
        return (QueryOptions)this.get(joinPath("cardUnits", id),
            new JsonResponseParser(new TypeReference<Collection<CardUnit>>() {}, "cardUnits"), v);
    }

    public QueryOptions getCategories(ApiResponseListener<Collection<Category>> v) {
        return (QueryOptions)this.get("categories",
            new JsonResponseParser(new TypeReference<Collection<Category>>() {},
                "categories"), v);
    }

    public QueryOptions addDealLike(DealLike newDealLike, ApiResponseListener<DealLike> v) {
        // POSTs the new like to users/current/dealLikes.
        return (QueryOptions)this.post(dealLikesPath, newDealLike, new JsonResponseParser(
            DealLike.class, "dealLike"), v, currentOptions());
    }

    public QueryOptions removeDealLike(long deal_like_id, ApiResponseListener<Void> v) {
        // DELETEs users/current/dealLikes/<id> with no parser, matching the Void listener.
        return (QueryOptions)this.delete(joinPath(dealLikesPath, deal_like_id),
            null, v, currentOptions());
    }

    public QueryOptions getDealLikes(long userId, ApiResponseListener<Collection<DealLike>> v) {
        // Reads another user's likes by id, e.g. users/4/dealLikes, while adding and removing a
        // like always target users/current.
        return (QueryOptions)this.get(buildPath("users", userId, "dealLikes"), new JsonResponseParser(
            new TypeReference<Collection<DealLike>>(){}, "dealLikes"), v);
    }

    public QueryOptions getSettings(ResponseErrorHandler<UserSettings> v) {
        // Like getCurrentUser, this takes a ResponseErrorHandler, so the ApiRequest wrapping
        // depends on the handler's actual type.
        return (QueryOptions)this.get(settingsPath, new JsonResponseParser(UserSettings.class, "settings"), v);
    }

    public QueryOptions getReceivedTrades(ApiResponseListener<Collection<Trade>> v, Trade.State ... states) {
        // Each state adds &state[]=<state> using its string form, so two states give
        // to_user_id=current&state[]=<s1>&state[]=<s2>; with no states only the user filter is
        // sent.
        String stateQuery = appendQuery("to_user_id=current", "state[]", (Object[])states);
        return this.fetchTrades(v, stateQuery);
    }

    public QueryOptions getSentTrades(ApiResponseListener<Collection<Trade>> v, Trade.State ... states) {
        // Mirrors getReceivedTrades but filters on the sender instead of the recipient.
        String stateQuery = appendQuery("from_user_id=current", "state[]", (Object[])states);
        return this.fetchTrades(v, stateQuery);
    }

    private QueryOptions fetchTrades(ApiResponseListener<Collection<Trade>> v, String stateQuery) {
        // The query string already starts without "?", so it is added here, e.g.
        // trades?from_user_id=current.
        String path = "trades?" + stateQuery;
        return (QueryOptions)this.get(path, new JsonResponseParser(
            new TypeReference<Collection<Trade>>() {}, "trades"), v);
    }

    public QueryOptions getPaymentMeans(ApiResponseListener<Collection<PaymentMean>> v) {
        // buildPath with no ids returns the name unchanged, so the path is just paymentMeans.
        String path = buildPath("paymentMeans");
        return (QueryOptions)this.get(path, new JsonResponseParser(
            new TypeReference<Collection<PaymentMean>>() {}, "paymentMeans"), v);
    }

    public QueryOptions createPaymentMean(PaymentMean data, ApiResponseListener<PaymentMean> v) {
        // POSTs the payment mean to paymentMeans and, unlike the delete below, passes null
        // options.
        return (QueryOptions)this.post("paymentMeans", data, new JsonResponseParser(PaymentMean.class, "paymentMean"), v, null);
    }

    public QueryOptions deletePaymentMean(long id, ApiResponseListener<PaymentMean> v) {
        // DELETEs paymentMeans/<id> with options marked current.
        return (QueryOptions)this.delete(joinPath("paymentMeans", id), null, v, this.currentOptions());
    }

    public QueryOptions getOrders(ApiResponseListener<Collection<Order>> v) {
        return (QueryOptions)this.get("orders", new JsonResponseParser(new TypeReference<Collection<Order>>() {}, "orders"), v);
    }

    public QueryOptions getOrder(long id, ApiResponseListener<Order> v) {
        return (QueryOptions)this.get(joinPath("orders", id), new JsonResponseParser(Order.class, "order"), v);
    }

    public QueryOptions getDeals(ApiResponseListener<Collection<Deal>> v) {
        return (QueryOptions)this.get("deals", new JsonResponseParser(new TypeReference<Collection<Deal>>() {}, "deals"), v);
    }

    public QueryOptions getProductsByConfiguration(long deal_id, Collection<DealOption.Value> configuration, ApiResponseListener<Collection<Product>> v) {
        // Both ids come from server ids: the option's server id and the value's own server id.
        StringBuilder configBuilder = new StringBuilder();
        configBuilder.append("?configuration=");
        Iterator<DealOption.Value> iterator = configuration.iterator();

        // Each entry is "optionId:valueId", entries separated by commas
        while(iterator.hasNext()) {
            DealOption.Value next = iterator.next();
            configBuilder.append(next.getOption().getServerId()).append(":").append(next.getServerId());
            // The comma is appended only when another value follows, so the list never ends with a
            // comma.
            if (iterator.hasNext()) {
                configBuilder.append(",");
            }
        }

        // For deal 5 with values (option 2, value 9) and (option 3, value 11), the path is
        // deals/5/products?configuration=2:9,3:11; an empty collection leaves ?configuration= with
        // nothing after it.
        StringBuilder path = (new StringBuilder()).append(buildPath("deals", deal_id, "products")).append(configBuilder.toString());
        // withCurrent is applied to the QueryOptions that get returns, after the request has been
        // handed over, rather than being passed in as options.
        return ((QueryOptions)this.get(path.toString(),
            new JsonResponseParser(new TypeReference<Collection<Product>>() {}, "products"),
            v)).withCurrent();
    }

    public QueryOptions sendFriendRequest(long userId, ApiResponseListener<UserFriendRequest> v) {
        // Body is {"addressee_id": userId}, posted to users/current/friendRequests.
        return (QueryOptions)this.post(friendRequestsPath,
            this.longNode("addressee_id", userId),
            new JsonResponseParser(UserFriendRequest.class, "friendRequest"), v, this.currentOptions());
    }

    public QueryOptions addFriendship(long userId, ApiResponseListener<UserFriendship> v) {
        // Body is {"friend_id": userId}, posted to users/current/friendships.
        return (QueryOptions)this.post(friendshipsPath, this.longNode("friend_id", userId), new JsonResponseParser(
            UserFriendship.class, "friendship"), v, this.currentOptions());
    }

    public void getFilteredNotifications(Boolean seen, Boolean consumed, ApiResponseListener<Collection<Notification>> v) {
        // Only the non-null flags go into the PUT body: seen=true with consumed=null gives
        // {"seen":true}, and both null give {}. The method returns nothing, so the caller gets no
        // QueryOptions.
        ObjectNode filter = putOptional(this.booleanNode("seen", seen), "consumed", consumed);
        this.put("notifications", filter,
            new JsonResponseParser(
                new TypeReference<Collection<Notification>>() {}, "notifications"), v, null);
    }

    public void updateNotification(long notificationId, Boolean seen, Boolean consumed, ApiResponseListener<Notification> v) {
        // The path is "notifications/<notificationId>".
        String path = joinPath("notifications", notificationId);
        // Builds the same optional-flag body as getFilteredNotifications.
        ObjectNode node = this.booleanNode("seen", seen);
        node = this.putOptional(node, "consumed", consumed);
        this.put(path, node, new JsonResponseParser(Notification.class, "notification"), v, null);
    }

    // Adds the value only when it is set
    private ObjectNode putOptional(ObjectNode node, String key, Boolean value) {
        if (value != null) {
            node.put(key, value);
        }

        // Returns the node it was given, so calls can be chained onto one object.
        return node;
    }

    private ObjectNode booleanNode(String key, Boolean value) {
        // Starts from a new empty object; a null value leaves it empty.
        return this.putOptional(this.mapper.createObjectNode(), key, value);
    }

    public QueryOptions removeFriendship(long friendshipId, ApiResponseListener<Void> v) {
        // Path is users/current/friendships/<friendshipId>, and the DELETE carries no parser.
        String path = joinPath(friendshipsPath, friendshipId);
        return (QueryOptions)this.delete(path,
            null, v, this.currentOptions());
    }

    public QueryOptions getNotifications(ApiResponseListener<Collection<Notification>> v) {
        // GET on notifications, using the overload without options.
        return (QueryOptions)this.get("notifications", new JsonResponseParser(
            new TypeReference<Collection<Notification>>() {}, "notifications"), v);
    }

    public QueryOptions getInstantPrizeCards(ApiResponseListener<Collection<InstantPrizeCard>> v) {
        // Reads users/current/instantPrizeCards, with no options passed.
        return (QueryOptions)this.get(instantPrizeCardsPath,
            new JsonResponseParser(new TypeReference<Collection<InstantPrizeCard>>() {}, "instantPrizeCards"), v);
    }

    public QueryOptions cancelFriendRequest(long id, ApiResponseListener<Void> v) {
        // DELETEs users/current/friendRequests/<id>, the same collection that sendFriendRequest
        // posts to.
        String path = joinPath(friendRequestsPath, id);
        return (QueryOptions)this.delete(path, null, v, this.currentOptions());
    }

    @Override
    protected AsyncClient.Response createResponse() {
        // Each response object the base client creates through this factory is a QueryOptions,
        // built by the overridable newOptions.
        return this.newOptions();
    }

    protected QueryOptions newOptions() {
        // Protected hook so a subclass can supply a QueryOptions subtype for every response.
        return QueryOptions.create();
    }

    // API listeners get the API-specific request, everything else the default handler
    @Override
    protected JsonResponseHandler createHandler(ObjectMapper mapper, String path, String method, ResponseCallback callback, String charset, JsonResponseParser parser) {
        // The raw ApiResponseListener cast drops its type argument, and the diamond on ApiRequest
        // infers one from it.
        return callback instanceof ApiResponseListener ? new ApiRequest<>(mapper, path, method, (ApiResponseListener)callback, charset, parser) : super.createHandler(mapper, path, method, callback, charset, parser);
    }

    private QueryOptions sendUser(String method, String path, ApiResponseListener<User> callback, ObjectNode node, QueryOptions options) {
        // Uses postJson with an explicit method, so the same helper serves both POST and PUT; the
        // response is parsed as a User.
        return (QueryOptions)this.postJson(method, path,
            node, new JsonResponseParser(User.class, "user"), callback, options);
    }

    private ObjectNode stringNode(String key, String value) {
        // Returns a fresh object each time, so extra put calls chained on it never touch another
        // request's body.
        return this.mapper.createObjectNode().put(key, value);
    }

    private ObjectNode longNode(String key, long value) {
        return this.mapper.createObjectNode().put(key, value);
    }

    private ObjectNode emptyNode() {
        return this.mapper.createObjectNode();
    }

    /**
     * Appends each id after a slash using its string form: ("users", 5, "credits", 8) gives
     * users/5/credits/8.
     */
    private static String buildPath(String path, Object ... ids) {
        StringBuilder builder = new StringBuilder(path);
        for (Object id : ids) {
            builder.append("/").append(id);
        }

        return builder.toString();
    }

    /**
     * Each value adds &key=value with no encoding, and no leading "?" is added; the caller
     * supplies the first parameter.
     */
    private String appendQuery(String query, String key, Object... values) {
        for (Object value : values) {
            query = query + "&" + key + "=" + value;
        }

        return query;
    }

    /**
     * ("deals", 12) gives deals/12; the segment is appended unencoded.
     */
    private static String joinPath(String path, Object segment) {
        return path + "/" + segment;
    }

    private static String currentPath(String path) {
        // "users" gives users/current.
        return joinPath(path, "current");
    }

    private QueryOptions currentOptions() {
        // Returns a new instance on each call, so options are never shared between requests.
        return QueryOptions.create().withCurrent();
    }
}
