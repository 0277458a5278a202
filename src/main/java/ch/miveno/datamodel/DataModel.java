/*
 * Connects a UI to a remote REST API and a local ORMLite database. Each public method sends one or
 * more API requests with a callback; the callback writes the reply into the database, mostly as
 * queued tasks, and reports progress to the UI as integer message codes through notifyUi.
 * Unhandled failures go to the shared defaultCallback. It forwards errors to the Listener, replays
 * the stored email or Facebook login when a request fails and no login is running, and holds a
 * failed current request in deferredRequest so LoginCallback can resend it after the new session
 * starts. The last credentials are kept in fields for that replay, and each login entry point
 * clears the kinds it does not use.
 */
package ch.miveno.datamodel;

import ch.miveno.query.QueryOptions;
import ch.miveno.api.MivenoApiClient;
import ch.miveno.api.listener.ResponseErrorHandler;
import ch.miveno.api.listener.WeakConsumerListener;
import ch.miveno.dao.MivenoDao;
import ch.miveno.entities.Address;
import ch.miveno.entities.ApiError;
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
import ch.miveno.entities.PartnerLinkData;
import ch.miveno.entities.PartnerLinkResponse;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;
import ch.miveno.entities.UserSettings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import net.brineza.util.ConsumerFunction;
import net.brineza.util.UiUpdateListener;
import net.brineza.util.ValueConsumer;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.ServerEntity;
import net.brineza.util.json.async.AsyncClient;
import net.brineza.util.json.async.ResponseHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataModel {

  /**
   * Anonymous MivenoDao subclass, also returned by getDatabase; its start and finish hooks post
   * 34817 and 34818, but only for operations that are both forced and async.
   */
  public final MivenoDao database;
  private final MivenoApiClient apiClient;
  private final Logger logger;
  private final Listener listener;
  /**
   * Stays null until setUiListener is called; until then notifyUi drops every message.
   */
  private UiUpdateListener uiListener;
  /**
   * Handle of the user search in flight, so a newer search can cancel it; clearUserSearch resets
   * it only while it still refers to the same request.
   */
  private QueryOptions userSearch;
  /**
   * Handle of the suggested-friends request in flight, kept and cleared the same way as
   * userSearch.
   */
  private QueryOptions friendListRequest;
  /**
   * Set when a LoginCallback is constructed and reset when that callback gets a response or error;
   * while set, onRequestError starts no second login.
   */
  private boolean busy;
  /**
   * Email of the last email login or registration; retryLastLogin prefers it over the Facebook
   * token.
   */
  private String username;
  private String password;
  /**
   * Set only by register, to the email; retryRegistration passes it to register as the email
   * argument, with username as the name.
   */
  private String lastRegisterUsername;
  /**
   * Token of the last Facebook login, or the identifier given to startFacebookLogin;
   * retryFacebookLogin replays it.
   */
  private String facebookToken;
  /**
   * One request marked current that failed while a re-login was started; a later current failure
   * overwrites it. LoginCallback resends it on success and discards it on error.
   */
  private QueryOptions deferredRequest;


  /**
   * Creates three pools: workerThreads threads for API calls, plus one thread each for callbacks
   * and database work, so those two run one task at a time in submission order. workerThreads must
   * be positive, or newFixedThreadPool throws IllegalArgumentException. A null userAgent becomes
   * an empty one.
   */
  public DataModel(String url, Executor executor,
                   ConnectionSource connectionSource, final Listener listener,
                   ObjectMapper objectMapper, int workerThreads,
                   final int retryCount, String userAgent) {
    final ExecutorService apiExecutor = Executors.newFixedThreadPool(workerThreads);
    final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();


    // Hooks post 46848 and 46849 around each request, two of the four codes isDataRefreshCode
    // accepts; super runs first in both.
    apiClient = new MivenoApiClient(url, executor, apiExecutor,
            callbackExecutor, objectMapper, userAgent != null ? userAgent : "") {
      @Override
      protected void onRequestStarted(AsyncClient.Response response) {
        super.onRequestStarted(response);
        notifyUi(46848);
      }


      @Override
      protected void onRequestFinished(AsyncClient.Response response) {
        super.onRequestFinished(response);
        notifyUi(46849);
      }

    };
    // Passed on as given; OrderCallback applies its own limit of three retries on top of this.
    apiClient.setRetryCount(retryCount);

    // The table class goes along as args[0] with 34817 and 34818, which is what isUpdateFor
    // compares against.
    database = new MivenoDao(connectionSource, executor, dbExecutor) {
      @Override
      protected void onStarted(Class<? extends DbEntity> table, boolean forceOperation, boolean async) {
        super.onStarted(table, forceOperation, async);
        if (forceOperation && async) {
          notifyUi(34817, table);
        }
      }


      @Override
      protected void onFinished(Class<? extends DbEntity> table, boolean forceOperation, boolean async) {
        super.onFinished(table, forceOperation, async);
        if (forceOperation && async) {
          // For user and friendship tables, the current user is refreshed before 34818 is posted,
          // so a UI reacting to that code can read the refreshed user.
          if (table == UserFriendRequest.class || table == UserFriendship.class || table == User.class) {
            database.refreshCurrentUser();
          }
          notifyUi(34818, table);
        }
      }
    };
    this.logger = Logger.getLogger("DataModel");
    this.listener = listener;
  }


  /**
   * Quantity is the current user's held count of this unit plus added. For example, holding 2 with
   * added = 1 gives 3. The card is handed to saveAsync and returned.
   */
  private Card buildCard(CardUnit cardUnit, int added) {
    final Card card = new Card();
    card.setQuantity(database.getCardQuantity(cardUnit, database.getCurrentUserId()) + added);
    card.setNumber(cardUnit.getNumber());
    card.setDealServerId(cardUnit.getDealServerId());
    card.setUserServerId(database.getCurrentUserId());
    database.saveAsync(card);
    return card;
  }


  /**
   * Tells the four hook codes posted from the constructor apart from result codes; every other
   * value returns false.
   */
  public static boolean isDataRefreshCode(int messageCode) {
    switch (messageCode) {
      case 46848:
      case 46849:
      case 34817:
      case 34818:
        return true;
      default:
        return false;
    }

  }

  /**
   * Only 34818 can return true, comparing its table argument, so args must hold at least one
   * element for that code. For example, (34818, {Card.class}, Card.class) is true, while (34818,
   * {Deal.class}, Card.class) and any other code are false.
   */
  public static boolean isUpdateFor(int messageCode, Object[] args, Class<?> entityType) {
    switch (messageCode) {
      case 34818:
        return entityType.equals(args[0]);
      default:
        return false;
    }
  }


  /**
   * Both methods receive options.current as the first argument. onFailed is called when an error
   * is reported, and onCompleted when a request is retried.
   */
  public interface Listener {

    void onFailed(boolean current, ApiError error, QueryOptions options);


    void onCompleted(boolean current, ApiError error, QueryOptions options);
  }


  /**
   * Saves the single entity a request returns and then, when messageCode is positive, posts that
   * code; errors fall to defaultCallback.
   */
  class ItemCallback<T extends DbEntity> extends ResponseErrorHandler<T> {

    /**
     * Zero, the value of the no-argument constructor, or a negative value suppresses the UI
     * message.
     */
    private int messageCode;


    public ItemCallback() {
      this(0);
    }


    public ItemCallback(int messageCode) {
      super(DataModel.this.defaultCallback);
      this.messageCode = messageCode;
    }


    @Override
    public void onResponse(int status, T item, QueryOptions state) {
      // The base handler runs before the save is queued, and the message is posted after it is
      // queued, not after the write finishes.
      super.onResponse(status, item, state);
      database.saveAsync(item);
      if (messageCode > 0) {
        notifyUi(messageCode);
      }
    }
  }

  // generic entity list callback
  class EntityListCallback<T extends DbEntity> extends ResponseErrorHandler<Collection<T>> {

    private final int messageCode;
    private final Class<T> type;
    private String[] fieldNames;
    private Object[] fieldValues;
    /**
     * The constructor sets this to true, so the purge step runs for every instance; filterBy and
     * filterByAll only choose its columns.
     */
    private boolean filtered;


    public EntityListCallback(int messageCode, Class<T> type) {
      super(DataModel.this.defaultCallback);
      this.messageCode = messageCode;
      this.type = type;
      filtered = true;
    }


    /**
     * One column and value, e.g. filterBy("deal_server_id", 7) limits the purge to rows whose
     * deal_server_id is 7.
     */
    public EntityListCallback<T> filterBy(String name, Object value) {
      this.filtered = true;
      fieldNames = new String[]{name};
      fieldValues = new Object[]{value};
      return this;
    }


    /**
     * Names and values are paired by index, as in loadCardsForDeal where deal_id gets dealId and
     * user_id gets userId.
     */
    public EntityListCallback<T> filterByAll(String[] fieldNames, Object[] fieldValues) {
      this.filtered = true;
      this.fieldNames = fieldNames;
      this.fieldValues = fieldValues;
      return this;
    }


    @Override
    public void onResponse(int status, final Collection<T> items, QueryOptions state) {
      // Purge and write run inside one runAsync task for the table, so the delete comes before
      // createOrUpdateAll for the same reply.
      database.runAsync(type, new ConsumerFunction<Dao<T, Long>, SQLException>() {
        @Override
        public void accept(Dao<T, Long> dao) throws SQLException {
          // remove stale rows matching the filter before storing the new items
          if (filtered) {
            // ServerEntity types hand the returned items to deleteMissing together with the
            // filter, which may be null for unfiltered lists such as loadDeals; other types purge
            // via deleteWhereIn only when filter columns were given.
            if (ServerEntity.class.isAssignableFrom(type)) {
              database.deleteMissing((Class) type, (Collection) items, fieldNames, fieldValues);
            } else if (fieldNames != null) {
              database.deleteWhereIn(type, fieldNames, fieldValues);
            }
          }
          database.createOrUpdateAll(type, items);
        }
      });
      // Posted as soon as the task is handed to runAsync, so it can precede the stored rows.
      if (messageCode > 0) {
        notifyUi(messageCode);
      }
      super.onResponse(status, items, state);
    }


    @Override
    public void onError(ApiError error, QueryOptions state) {
      // Error code 4 deletes every row of the type, ignoring the filter, before the normal error
      // path runs.
      if (error.getErrorCode() == 4) {
        database.deleteAll(type);
      }
      super.onError(error, state);
    }
  }

  /**
   * Ties the server's order reply to the locally stored order passed in, so the save done by
   * ItemCallback lands on that order's row.
   */
  class OrderCallback extends ItemCallback<Order> {

    private final Order order;


    public OrderCallback(Order order) {
      super(0);
      this.order = order;
    }


    @Override
    public void onResponse(int status, Order item, QueryOptions state) {
      // Copying the local dbId makes the reply overwrite the stored cart instead of being stored
      // as a new row.
      item.setDbId(order.getDbId());
      // The product is stored as the answer prices it (a variable-price deal at the user's price),
      // before the order, which only keeps the product's id. The answer leaves out its deal.
      if (item.getProduct() != null && order.getProduct() != null) {
        item.getProduct().setDeal(order.getProduct().getDeal());
        database.saveAsync(item.getProduct());
      }
      super.onResponse(status, item, state);
    }


    @Override
    public void onError(ApiError error, QueryOptions state) {
      // Checked in order: 10001 posts 49411, 109 posts 49410, then 49409 when retries exceed
      // three, the code is 101 or the request is current; any other failure is resent. With
      // retries at 4 the request is not resent. super.onError is not called in any branch.
      if (error.getErrorCode() == 10001) {
        notifyUi(49411);
      } else if (error.getErrorCode() == 109) {
        notifyUi(49410);
      } else if (state.retries > 3 || error.getErrorCode() == 101 || state.current) {
        notifyUi(49409);
      } else {
        // Resends the same QueryOptions, whose retries count is what the limit above reads.
        apiClient.retryRequest(state);
      }
    }
  }

  /**
   * Single error sink passed to nearly every handler in this class; the field initialiser runs
   * before the constructor body, so inner callbacks created later can all reach it.
   */
  private final ResponseErrorHandler.ErrorCallbacks defaultCallback = new ResponseErrorHandler.ErrorCallbacks() {
    @Override
    public void onErrorReported(ApiError error, QueryOptions options) {
      // Only options.current is passed on besides the error and options themselves.
      listener.onFailed(options.current, error, options);
    }


    @Override
    public synchronized void onRequestError(ApiError error, QueryOptions options) {
      if (!busy) {
        // True when an email or Facebook login was resent; only then is a current request kept for
        // replay. With no stored credentials the UI gets 46874 instead.
        if (retryLastLogin()) {
          if (options.current) {
            deferredRequest = options;
          }
        } else {
          notifyUi(46874);
        }
      }
    }


    @Override
    public void onRequestRetry(ApiError error, QueryOptions options) {
      // The UI receives the error with 46875 before the Listener hears of it.
      notifyUi(46875, error);
      listener.onCompleted(options.current, error, options);
    }
  };


  private void clearUserSearch(QueryOptions options) {
    // Identity check: a late reply from an older, cancelled search must not clear the handle of a
    // newer one.
    if (userSearch == options) {
      userSearch = null;
    }
  }

  /**
   * Email and password win over the Facebook token; returns false only when neither is stored, and
   * both resend paths construct a LoginCallback, which sets busy.
   */
  private boolean retryLastLogin() {
    if (username != null) {
      logger.info("retry login with last userid/password");
      login(username, password);
    } else {
      return retryFacebookLogin(false, false);
    }
    return true;
  }

  /**
   * Shared by email, device and Facebook logins; the object must be created right before the
   * request, since its constructor sets busy.
   */
  private class LoginCallback extends ResponseErrorHandler<Void> {

    /**
     * Kept only so a Facebook login answered with error 14 can move on to startFacebookLogin with
     * the same choices.
     */
    private boolean newsletter;
    private boolean registerOnFacebook;


    public LoginCallback() {
      super(defaultCallback);
      setBusy(true);
    }


    public LoginCallback setFacebookRegistration(boolean newsletter, boolean registerOnFacebook) {
      this.newsletter = newsletter;
      this.registerOnFacebook = registerOnFacebook;
      return this;
    }


    @Override
    public synchronized void onResponse(int status, Void body, QueryOptions options) {
      setBusy(false);
      logger.info("successfully logged in!");
      // Arguments are the request's hasToken flag and "facebook" when it carried an identifier,
      // otherwise the stored username.
      notifyUi(46865, new Object[]{options.hasToken, options.hasIdentifier ? "facebook" : username});
      // Resend happens after the session exists; clearing afterwards keeps the same request from
      // being resent by the next login.
      if (deferredRequest != null) {
        apiClient.retryRequest(deferredRequest);
        deferredRequest = null;
      }
      super.onResponse(status, body, options);
    }


    @Override
    public synchronized void onError(ApiError error, QueryOptions options) {
      setBusy(false);
      deferredRequest = null;
      notifyUi(46876, new Object[]{error, options});
      // Code 11 wipes the stored credentials so no later replay uses them, then posts 46867.
      if (error.getErrorCode() == 11) {
        clearCredentials();
        notifyUi(46867, error);
      } else if (error.getErrorCode() == 14) {
        if (options.hasToken) {
          resumeSession(options.token);
        } else if (options.hasIdentifier) {
          startFacebookLogin(options.identifier, newsletter, registerOnFacebook);
        } else {
          notifyUi(46870);
        }
      } else {
        super.onError(error, options);
      }
    }
  }

  /**
   * Handles replies of register, resumeSession, startFacebookLogin and connectFacebook, which all
   * end in a user record.
   */
  private class RegisterCallback extends ResponseErrorHandler<User> {

    public RegisterCallback() {
      super(defaultCallback);
    }


    private void reportError(ApiError error) {
      logger.info("registering failed: " + error.getErrorCode() + " - "
          + error.getMessage());
      notifyUi(46868, error);
    }


    @Override
    public void onResponse(int status, User user, QueryOptions options) {
      logger.info("successfully registered user in! user ID = " + user.getServerId());
      // When the reply has no email, the email kept from register or login is filled in before
      // saving.
      if (user.getEmail() == null && username != null) {
        user.setEmail(username);
      }
      database.saveAsync(user);
      // The UI receives the request's hasToken flag with 31506.
      notifyUi(31506, options.hasToken);
      super.onResponse(status, user, options);
    }


    @Override
    public void onError(ApiError error, QueryOptions options) {
      // Code 23 clears credentials and then logs in with the request's token if it had one;
      // without a token it reports 46868.
      if (error.getErrorCode() == 23) {
        clearCredentials();
        if (options.hasToken) {
          loginWithToken(options.token);
        } else {
          reportError(error);
        }
      } else if (error.getErrorCode() == 21
          || error.getErrorCode() == 20
          || error.getErrorCode() == 22
          || error.getErrorCode() == 26) {
        clearCredentials();
        reportError(error);
      } else if (error.getErrorCode() == 20004 && options.hasIdentifier) {
        notifyUi(46872, new Object[]{error});
      } else if (error.getErrorCode() == 28) {
        clearCredentials();
        notifyUi(46871);
      } else {
        super.onError(error, options);
      }
    }
  }

  /**
   * For the current user, the id is recorded, the user is written with createOrUpdateSync instead of
   * saveAsync, and that user's deal likes are reloaded.
   */
  private class UserCallback extends ResponseErrorHandler<User> {

    private final boolean isCurrentUser;


    /**
     * refreshUser sets the flag by comparing ids at request time; refreshCurrentUser always passes
     * true.
     */
    public UserCallback(boolean isCurrentUser) {
      super(defaultCallback);
      this.isCurrentUser = isCurrentUser;
    }


    @Override
    public void onResponse(int status, User user, QueryOptions options) {
      logger.info("retrieved & saving user: " + user.getName() + ", settings: " + user.getSettings());
      if (isCurrentUser) {
        long currentUserId = user.getServerId();
        // The id is stored first so loadDealLikes and later lookups use the new user; the user is
        // written synchronously so the row exists before 46880 is posted.
        database.setCurrentUserId(currentUserId);
        database.createOrUpdateSync(user);
        loadDealLikes(currentUserId);
        notifyUi(46880);
      } else {
        database.saveAsync(user);
      }
      super.onResponse(status, user, options);
    }
  }

  /**
   * Stores a product list for a known deal, used by loadDealProducts and refreshDealProducts.
   */
  private class ProductsCallback extends ResponseErrorHandler<Collection<Product>> {

    private final Deal deal;


    public ProductsCallback(Deal deal) {
      super(defaultCallback);
      this.deal = deal;
    }


    @Override
    public void onResponse(int status, final Collection<Product> result, QueryOptions state) {
      database.runAsync(Product.class, new ConsumerFunction<Dao<Product, Long>, SQLException>() {
        @Override
        public void accept(Dao<Product, Long> dao) throws SQLException {
          // Each product is linked to the deal and given its configuration before its own
          // synchronous write, all inside one database task.
          for (Product product : result) {
            product.setDeal(deal);
            database.initProductConfiguration(product);
            database.createOrUpdateSync(product);
          }
          // Refreshed after every product is written, so the deal object reflects the new rows.
          database.refresh(deal);
        }
      });
      // Posted once the task is queued, like the list callbacks.
      notifyUi(46888);
      super.onResponse(status, result, state);
    }
  }


  /**
   * The elapsed time of database.initialize is logged in milliseconds; an SQLException propagates
   * to the caller.
   */
  public void initDatabase() throws SQLException {
    long time = System.currentTimeMillis();
    database.initialize();
    logger.info("db init took " + (System.currentTimeMillis() - time) + "ms");
  }


  /**
   * Used by every callback and both hook subclasses; with no listener set the message and its
   * arguments are dropped.
   */
  public void notifyUi(int opcode, Object... args) {
    if (uiListener != null) {
      uiListener.updateUi(opcode, args);
    }
  }


  public void refreshUser(long userId) {
    // A user whose id matches the stored current user id takes the current-user path of
    // UserCallback.
    apiClient.getUser(userId, new UserCallback(userId == getDatabase().getCurrentUserId()));
  }


  public void loadCardsForDeal(long userId, long dealId) {
    // Filtering on both deal_id and user_id limits the purge to this user's cards of this deal;
    // the UI then gets 46887.
    apiClient.getUserCardsForDeal(userId, dealId,
            new EntityListCallback<>(46887, Card.class)
                    .filterByAll(new String[]{"deal_id", "user_id"}, new Object[]{dealId, userId}));
  }


  public void retryRequest(QueryOptions options) {
    apiClient.retryRequest(options);
  }


  public void linkPartner(final CardUnit card, final ValueConsumer<PartnerLinkResponse> valueConsumer) {
    // The request is built from the current user id and the card unit; the consumer receives the
    // reply after the base handler runs.
    apiClient.createPartnerLink(new PartnerLinkData(database.getCurrentUserId(), card).asRequest(), new ResponseErrorHandler<PartnerLinkResponse>(this.defaultCallback) {
      @Override
      public void onResponse(int httpStatus, PartnerLinkResponse linkResponse, QueryOptions state) {
        super.onResponse(httpStatus, linkResponse, state);
        valueConsumer.consume(linkResponse);
      }
    });
  }


  public void redeemCredit(final Credit credit) {
    apiClient.redeemUserCredit(database.getCurrentUserId(), credit.getServerId(),
            new ResponseErrorHandler<Credit>(this.defaultCallback) {
              @Override
              public void onResponse(int status, Credit item, QueryOptions state) {
                // The local credit is deleted synchronously, then each returned card unit adds one
                // card through buildCard. For example, two units in the reply give two saved cards
                // with their stored quantities plus one.
                database.deleteSync(credit);
                if (item.cards != null) {
                  for (CardUnit cardUnit : item.cards) {
                    buildCard(cardUnit, 1);
                  }
                }
                if (item.instantPrizeCards != null) {
                  database.saveAllAsync(InstantPrizeCard.class, item.instantPrizeCards);
                }
                // The UI gets the server's credit, not the local one passed in.
                notifyUi(50449, item);
                super.onResponse(status, item, state);
              }


              @Override
              public void onError(ApiError error, QueryOptions state) {
                // Code 30 posts 50450 with the local credit and skips the default error path.
                if (error.getErrorCode() == 30) {
                  notifyUi(50450, credit);
                } else {
                  super.onError(error, state);
                }
              }
            });
  }


  public void loadDealDetails(final Deal deal) {
    apiClient.getDeal(deal.getServerId(), new ItemCallback<Deal>(46882) {
      @Override
      public void onResponse(int status, Deal item, QueryOptions state) {
        // The flag is set before ItemCallback saves, so the stored row records that details were
        // loaded; 46882 follows.
        item.setDetailsLoaded(true);
        super.onResponse(status, item, state);
      }
    });
  }


  /**
   * Loads products based on the chosen options.
   */
  public void loadDealProducts(Deal deal, Collection<DealOption.Value> config) {
    apiClient.getProductsByConfiguration(deal.getServerId(), config,
            new ProductsCallback(deal));
  }

  /**
   * Load prices of a deal.
   * @param deal the deal to load prices for
   * @param forceIfEmpty whether to forcefully load deal data if deal price list
   * is empty.
   */
  public void loadDealPrices(final Deal deal, final boolean forceIfEmpty) {
    // With forceIfEmpty and an empty reply, createDealPrice is called and the local prices are left
    // untouched. Otherwise the reply goes through the purge filtered by this deal.
    apiClient.getDealPrices(deal.getServerId(),
            new EntityListCallback<DealPrice>(46882, DealPrice.class) {
              @Override
              public void onResponse(int status, Collection<DealPrice> items, QueryOptions state) {
                if (forceIfEmpty && items.size() == 0) {
                  createDealPrice(deal);
                } else {
                  super.onResponse(status, items, state);
                }
              }
            }.filterBy("deal_server_id", deal.getServerId())
    );
  }


  public void consumeNotifications(Notification.MessageCode messageCode) {
    // Only locally stored notifications with this code are sent; the null and false arguments are
    // passed as shown.
    Collection<Notification> notifications = database.findNotifications(messageCode, null, false);
    for (Notification n : notifications) {
      // One request per notification, each reply saved and answered with its own 46890.
      apiClient.updateNotification(n.getServerId(), null, true, new ItemCallback<Notification>(46890));
    }
  }


  public void addPaymentMean(PaymentMean item) {
    // No message code: the reply is saved silently.
    apiClient.createPaymentMean(item, new ItemCallback<PaymentMean>());
  }

  public void updateTradeState(Trade trade, Trade.State state) {
    apiClient.updateTradeState(trade.getServerId(), state, new ItemCallback<Trade>(46913));
  }

  public void updateUser(final User user) {
    // Ids are compared before any request, so a foreign user throws without network traffic.
    if (user.getServerId() != database.getCurrentUserId()) {
      throw new IllegalArgumentException("can only update current user");
    }
    apiClient.updateUser(user, new ItemCallback<User>(50690) {
      @Override
      public void onError(ApiError error, QueryOptions state) {
        // Code 20 posts 50691 instead of the default error path.
        if (error.getErrorCode() == 20) {
          notifyUi(50691);
        } else {
          super.onError(error, state);
        }
      }
    });
  }


  public void acceptFriendRequest(final UserFriendRequest request) {
    apiClient.addFriendship(request.getRequester().getServerId(),
            new ResponseErrorHandler<UserFriendship>(this.defaultCallback) {
              @Override
              public void onResponse(int status, final UserFriendship item, QueryOptions state) {
                // The server's friendship gets the local requester as friend and addressee as user
                // before it is stored.
                super.onResponse(status, item, state);
                item.setFriend(request.getRequester());
                item.setUser(request.getAddressee());
                // Writing the friendship, deleting the request row and refreshing the current user
                // share one database task, in that order.
                database.runAsync(UserFriendRequest.class, new ConsumerFunction<Dao<UserFriendRequest, Long>, SQLException>() {
                  @Override
                  public void accept(Dao<UserFriendRequest, Long> dao) throws SQLException {
                    database.createOrUpdateSync(item);
                    dao.delete(request);
                    database.refreshCurrentUser();
                  }
                });
                notifyUi(46883);
              }
            });
  }

  public void updateSettings(final UserSettings settings) {
    if (settings.getUserServerId() != getDatabase().getCurrentUserId()) {
      throw new IllegalArgumentException("can only update settings of current user");
    }
    // Saved locally before sending; the reply is saved again over it by ItemCallback, then 50689
    // is posted.
    database.saveAsync(settings);
    apiClient.updateSettings(settings, new ItemCallback<UserSettings>(50689));
  }


  public void redeemCode(CharSequence code) {
    apiClient.redeemCode(code, new ResponseErrorHandler<CodeRedemption>(this.defaultCallback) {
      @Override
      public void onResponse(int status, CodeRedemption item, QueryOptions state) {
        super.onResponse(status, item, state);
        final CardUnit cardUnit = item.getCardUnit();
        // A CARD result with a unit adds one card via buildCard and sends that card with 46944; an
        // INSTANT_PRIZE result saves the prize card and sends 46945; any other combination only
        // runs the base handler.
        if (item.getType() == CodeRedemption.Type.CARD && cardUnit != null) {
          final Card card = buildCard(cardUnit, 1);
          notifyUi(46944, card);
        } else if (item.getType() == CodeRedemption.Type.INSTANT_PRIZE && item.getInstantPrizeCard() != null) {
          database.saveAsync(item.getInstantPrizeCard());
          notifyUi(46945, item.getInstantPrizeCard());
        }
      }


      @Override
      public void onError(ApiError error, QueryOptions state) {
        // 46957 goes out for every error; codes 170, 171 and 172 add 46954, 46955 or 46956, so 171
        // yields 46957 then 46955.
        notifyUi(46957, error);
        switch (error.getErrorCode()) {
          case 170:
            notifyUi(46954);
            break;
          case 171:
            notifyUi(46955);
            break;
          case 172:
            notifyUi(46956);
            break;
          default:
            super.onError(error, state);
        }
      }
    });
  }


  public void loginWithToken(String deviceIdentifier) {
    // Clearing all credentials means a later request error finds nothing to replay, so
    // retryLastLogin returns false and 46874 is posted.
    username = null;
    password = null;
    lastRegisterUsername = null;
    facebookToken = null;
    apiClient.createDeviceSession(deviceIdentifier, new LoginCallback());
  }


  /**
   * Three steps: fetch upload parameters, upload to external storage, then send uploadUrl plus the
   * returned key to the API. An IOException while starting the upload is only logged, with no UI
   * notice.
   */
  public void uploadProfilePicture(final String accessKeyId, final FileInputStream inputStream, final String mimeType, final String uploadUrl) {
    // Handler for the upload to external storage; it needs the key from the first step, which is
    // stored in uploadData before the upload starts.
    class ImageUploadCallback extends ResponseHandler<QueryOptions> {

      ImageUploadData uploadData;


      @Override
      public void deliver() {
        if (success) {
          DataModel.this.logger.info("profile picture uploaded to external server, sending key to API server");
          // The image address is uploadUrl with the key appended, e.g. uploadUrl "U/" and key "k"
          // give "U/k"; the returned user is saved and 46862 posted.
          apiClient.updateUserImage(uploadUrl + uploadData.getKey(), new ItemCallback<User>(46862));
        } else {
          // The failure log includes the status, the body decoded with the platform default
          // charset, and the error.
          DataModel.this.logger.log(Level.WARNING,
                  "could not upload profile picture, status = " + statusCode +
                          "\ncontent:\n" +
                          (body == null ? "" : new String(body)),
                  error);
          notifyUi(46863);
        }
      }
    }
    final ImageUploadCallback callback = new ImageUploadCallback();
    apiClient.createImageUpload(new ResponseErrorHandler<ImageUploadData>(this.defaultCallback) {
      @Override
      public void onResponse(int status, ImageUploadData item, QueryOptions state) {
        try {
          logger.info("Retrieved image upload parameters, starting upload to external server.");
          // Assigned before uploadImage so deliver reads this step's parameters.
          callback.uploadData = item;
          apiClient.uploadImage(accessKeyId, uploadUrl, inputStream, mimeType, item, callback);
        } catch (IOException e) {
          logger.log(Level.WARNING, "could not read input stream for image supplied to changeProfilePicture()", e);
        }
        // Runs after the upload is started or the IOException is logged.
        super.onResponse(status, item, state);
      }
    });
  }

  /**
   * Logs in with email and password.
   *
   * @param userEmail the current user's email
   * @param password  the current user's password
   */
  public void login(String userEmail, String password) {
    this.username = userEmail;
    this.password = password;
    // Clearing the register email and Facebook token makes a replay take the email path only.
    lastRegisterUsername = null;
    facebookToken = null;
    apiClient.createSessionWithEmail(userEmail, password, new LoginCallback());
  }


  /**
   * Restores credentials without sending anything; lastRegisterUsername is left as it was.
   */
  public void rememberCredentials(String userEmail, String password, String facebookToken) {
    this.username = userEmail;
    this.password = password;
    this.facebookToken = facebookToken;
  }


  public void register(String name, String email, String password, boolean newsletter) {
    this.username = email;
    this.password = password;
    lastRegisterUsername = email;
    facebookToken = null;
    // A current user without an email gets these details added to that account; otherwise a new
    // profile is created.
    if (hasNoEmail()) {
      apiClient.updateUserProfile(name, email, password, newsletter, getDatabase().getCurrentUserId(), new RegisterCallback());
    } else {
      apiClient.createUserProfile(name, email, password, newsletter, new RegisterCallback());
    }
  }


  public void searchUsers(final String query, final ValueConsumer<List<User>> usersCallback) {
    // The previous search is cancelled first, so only the newest search updates userSearch.
    if (userSearch != null) {
      apiClient.cancelRequest(userSearch);
    }
    userSearch = apiClient.searchUsers(query, new WeakConsumerListener<List<User>>(this.defaultCallback, usersCallback) {
      @Override
      public void onResponse(int status, List<User> items, QueryOptions state) {
        // Results are queued for saving before the consumer gets them.
        database.saveAllAsync(User.class, items);
        super.onResponse(status, items, state);
        // clear only after request is successful
        clearUserSearch(state);
      }


      @Override
      public void onError(ApiError error, QueryOptions state) {
        super.onError(error, state);
        clearUserSearch(state);
      }
    });
  }


  public void loginWithFacebook(String facebookToken, boolean newsletter, boolean registerOnFacebook) {
    this.facebookToken = facebookToken;
    this.username = null;
    this.lastRegisterUsername = null;
    this.password = null;
    // The registration flags ride on the callback for the error 14 path.
    apiClient.createFacebookSession(facebookToken, new LoginCallback().setFacebookRegistration(newsletter, registerOnFacebook));
  }


  public void loadFriends(final ValueConsumer<List<User>> callback) {
    if (friendListRequest != null) {
      apiClient.cancelRequest(friendListRequest);
    }
    friendListRequest = apiClient.getSuggestedFriends(new WeakConsumerListener<List<User>>(this.defaultCallback, callback) {
      @Override
      public void onResponse(int status, List<User> items, QueryOptions state) {
        database.saveAllAsync(User.class, items);
        super.onResponse(status, items, state);
        // clear only after request is successful
        if (friendListRequest == state) friendListRequest = null;
      }


      @Override
      public void onError(ApiError error, QueryOptions state) {
        super.onError(error, state);
        if (friendListRequest == state) friendListRequest = null;
      }
    });
  }


  public void setUiListener(UiUpdateListener uiListener) {
    this.uiListener = uiListener;
  }


  /**
   * Locked on the DataModel; written by LoginCallback on its request and reply paths.
   */
  public synchronized void setBusy(boolean busy) {
    this.busy = busy;
  }


  public boolean tradeCard(final CardUnit cardUnit, final User with) {
    final long userId = database.getCurrentUserId();
    // No request is sent when trading with oneself or when the local count is zero; false reports
    // that nothing was sent.
    if (with.getServerId() != userId && database.getCardQuantity(cardUnit, userId) > 0) {
      Trade trade = new Trade();
      trade.setFromUser(database.getCurrentUser());
      trade.setToUser(with);
      // The trade is created already accepted and moves exactly one card from the current user.
      trade.setState(Trade.State.ACCEPTED);
      trade.setTimeUpdated(new Date());
      final Trade.Card card = new Trade.Card();
      card.setTrade(trade);
      card.setDealServerId(cardUnit.getDealServerId());
      card.setNumber(cardUnit.getNumber());
      card.setQuantity(1);
      card.setUserServerId(userId);
      trade.setTradeCards(Collections.singleton(card));
      apiClient.createTrade(trade, new ResponseErrorHandler<Trade>(this.defaultCallback) {
        @Override
        public void onResponse(int status, Trade item, QueryOptions state) {
          super.onResponse(status, item, state);
          notifyUi(50433);
          // After the server confirms, the local card is decremented: quantity 3 becomes 2, while
          // quantity 1 deletes the row.
          database.runAsync(Card.class, new ConsumerFunction<Dao<Card, Long>, SQLException>() {
            @Override
            public void accept(Dao<Card, Long> dao) throws SQLException {
              Card card = dao.queryBuilder().where().eq("number", cardUnit.getNumber()).and().eq("user_id", userId)
                      .and().eq("deal_id", cardUnit.getDealServerId()).queryForFirst();
              if (card != null) {
                if (card.getQuantity() > 1) {
                  card.setQuantity(card.getQuantity() - 1);
                  dao.update(card);
                } else {
                  dao.delete(card);
                }
              }
            }
          });
        }


        @Override
        public void onError(ApiError error, QueryOptions state) {
          super.onError(error, state);
          // Posted after the default error handling.
          notifyUi(50434);
        }
      });
      // True means the request was sent, not that the trade succeeded.
      return true;
    }
    return false;
  }

  private EntityListCallback<Trade> tradeQuery() {
    // A new callback per call, since each caller sets its own filter on it.
    return new EntityListCallback<>(46912, Trade.class);
  }

  public Order completeFreeOrder(final Order order) {
    // Products requiring payment are refused here before any local change.
    if (order.getProduct().isRequiresPayment()) {
      throw new IllegalStateException("call orderPaymentCompleted() to finish order which requires payment");
    }

    // Marked paid and saved locally before the server sees it.
    order.setStatus(Order.Status.PAID);
    database.saveAsync(order);
    apiClient.updateOrder(order, new OrderCallback(order) {
      @Override
      public void onResponse(int status, Order item, QueryOptions state) {
        super.onResponse(status, item, state);
        // After the server accepts, the deal's stored prices are deleted and 46860 is posted with
        // the local order.
        database.deleteDealPrices(order.getProduct().getDeal().getServerId());
        notifyUi(46860, order);
      }


      @Override
      public void onError(ApiError error, QueryOptions state) {
        // Code 105 posts 46861 and then still runs OrderCallback's retry and notice logic.
        if (error.getErrorCode() == 105) {
          notifyUi(46861, order);
        }
        super.onError(error, state);
      }
    });
    return order;
  }


  public Order setOrderAddresses(Order order, Address billingAddress, boolean shippingIsBilling, Address shippingAddress) {
    order.setBillingAddress(billingAddress);
    order.setUseBillingAddressAsShippingAddress(shippingIsBilling);
    order.setShippingAddress(shippingAddress);
    return saveAndSubmitOrder(order);
  }


  public Order setOrderPaymentMean(Order order, PaymentMean paymentMean) {
    if (order.getPayment() == null) {
      // A missing payment object is created so the payment mean has somewhere to go.
      order.setPayment(new Order.Payment());
      logger.info("order.payment was null");
    }
    order.getPayment().setPaymentMean(paymentMean);
    return saveAndSubmitOrder(order);
  }

  private Order saveAndSubmitOrder(Order order) {
    // Local save first; OrderCallback then copies the local dbId onto the reply.
    database.saveAsync(order);
    apiClient.updateOrder(order, new OrderCallback(order));

    return order;
  }


  public Order setOrderProduct(Order cart, Product product) {
    cart.setProductId(product.getServerId());
    cart.setProduct(product);
    // A server id of 0 means the order does not exist on the server yet, so it is created without
    // a local save; otherwise it is saved and updated.
    if (cart.getServerId() == 0) {
      apiClient.createOrder(cart, new OrderCallback(cart));
    } else {
      cart = saveAndSubmitOrder(cart);
    }
    return cart;
  }

  public boolean meetsAgeRequirement(User user, Product product) {
    // With no billing address the check passes; otherwise the birth date on that address decides.
    // getSettings must not return null.
    return user.getSettings().getBillingAddress() == null ||
        isAgeAllowed(user.getSettings().getBillingAddress().getBirthDate(), product);

  }

  public boolean isAgeAllowed(Date birthDate, Product product) {
    Integer age = calculateAge(birthDate);
    // No minimum age allows anyone; with a minimum set, an unknown age is refused. Minimum 18 and
    // age 17 gives false.
    return product.getMinAge() == null || (age != null && age >= product.getMinAge());
  }


  public boolean retryRegistration(boolean newsletter, boolean registerOnFacebook) {
    if (username != null) {
      logger.info("retry register with last userid/password");
      // The stored email is sent as name and lastRegisterUsername as email.
      register(username, lastRegisterUsername, password, newsletter);
    } else {
      return retryFacebookLogin(newsletter, registerOnFacebook);
    }
    return true;
  }

  public Integer calculateAge(Date dateOfBirth) {
    Integer age = null;
    if (dateOfBirth != null) {
      Calendar birthDay = Calendar.getInstance();
      birthDay.setTime(dateOfBirth);
      Calendar today = Calendar.getInstance();
      // Calendar.getInstance uses the default time zone. If the birth year is 20 years back and
      // today is one day before the birthday's month and day, years goes from 20 to 19; on the
      // birthday itself it stays 20.
      int years = today.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
      if (today.get(Calendar.MONTH) < birthDay.get(Calendar.MONTH) ||
              today.get(Calendar.MONTH) == birthDay.get(Calendar.MONTH)
                      && today.get(Calendar.DAY_OF_MONTH) < birthDay.get(Calendar.DAY_OF_MONTH)) {
        years--;
      }
      age = years;
    }
    return age;
  }


  public MivenoDao getDatabase() {
    return database;
  }

  public Order updateOrder(final Order order) {
    // The local order is saved, then the server copy is fetched; the reply is saved by
    // ItemCallback.
    database.saveAsync(order);
    apiClient.getOrder(order.getServerId(), new ItemCallback<Order>() {
      @Override
      public void onResponse(int status, Order item, QueryOptions state) {
        super.onResponse(status, item, state);
        // PAID posts 46860, any other status 46861, both with the local order passed in.
        if (item.getStatus() == Order.Status.PAID) {
          notifyUi(46860, order);
        } else {
          notifyUi(46861, order);
        }
      }
    });
    return order;
  }


  public void loadCardUnits(long dealId) {
    // Purge is limited to this deal's card units; 46886 follows.
    apiClient.getCardUnitsFor(dealId,
            new EntityListCallback<>(46886, CardUnit.class)
            .filterBy("deal_server_id", dealId));
  }


  public void createDealPrice(final Deal deal) {
    // The returned price is saved and 46882 posted, the same code loadDealPrices uses.
    apiClient.createDealPrice(deal.getServerId(), new ItemCallback<DealPrice>(46882));
  }


  public void removePaymentMean(final PaymentMean paymentMean) {
    apiClient.deletePaymentMean(paymentMean.getServerId(),
            new ResponseErrorHandler<PaymentMean>(this.defaultCallback) {
              @Override
              public void onResponse(int status, PaymentMean item, QueryOptions state) {
                super.onResponse(status, item, state);
                // The local row is removed only after the server confirms.
                database.deleteAsync(paymentMean);
              }
            });
  }


  public void sendFriendRequest(final User to) {
    final UserFriendRequest friendRequest = new UserFriendRequest();
    friendRequest.setRequester(getDatabase().getCurrentUser());
    friendRequest.setRequesterServerId(getDatabase().getCurrentUserId());
    friendRequest.setAddressee(to);
    friendRequest.setAddresseeServerId(to.getServerId());
    friendRequest.setTimeCreated(new Date());
    // Stored locally before the request, so the UI can show it at once.
    database.saveAsync(friendRequest);
    apiClient.sendFriendRequest(friendRequest.getAddresseeServerId(),
            new ResponseErrorHandler<UserFriendRequest>(this.defaultCallback) {
              @Override
              public void onResponse(int status, UserFriendRequest item, QueryOptions state) {
                super.onResponse(status, item, state);
                // The reply is linked to the local current user and the target, then saved and the
                // current user refreshed.
                item.setRequester(getDatabase().getCurrentUser());
                item.setAddressee(to);
                database.saveAsync(item);
                database.refreshCurrentUser();
                logger.info("successfully sent friend request");
              }


              @Override
              public void onError(ApiError error, QueryOptions state) {
                // Code 160 is only logged; no UI message is posted.
                if (error.getErrorCode() == 160) {
                  logger.info("users are already friends, can't send request");
                } else {
                  super.onError(error, state);

                }
              }
            });
  }

  public void deleteFriendRequest(final UserFriendRequest request) {
    long toDelete;
    // The API takes the other party's id: if the current user received the request, the
    // requester's id is sent; if they sent it, the addressee's.
    if (request.getAddresseeServerId() == database.getCurrentUserId()) {
      toDelete = request.getRequesterServerId();
    } else if (request.getRequesterServerId() == database.getCurrentUserId()) {
      toDelete = request.getAddresseeServerId();
    } else {
      throw new IllegalArgumentException("can not delete friend request not belonging to the logged in user");
    }
    apiClient.cancelFriendRequest(toDelete, new ResponseErrorHandler<Void>(this.defaultCallback) {
      @Override
      public void onResponse(int status, Void item, QueryOptions state) {
        super.onResponse(status, item, state);
        database.deleteAsync(request);
        database.refreshCurrentUser();
        notifyUi(46883);
      }
    });
  }


  public void resumeSession(String deviceIdentifier) {
    // Credentials are cleared and a device user is registered; the reply goes through
    // RegisterCallback.
    username = null;
    password = null;
    lastRegisterUsername = null;
    facebookToken = null;
    this.apiClient.registerDeviceUser(deviceIdentifier, new RegisterCallback());
  }


  public void startFacebookLogin(String identifier, boolean newsletter, boolean registerOnFacebook) {
    username = null;
    password = null;
    lastRegisterUsername = null;
    // The identifier is kept as facebookToken so retryFacebookLogin can replay it.
    facebookToken = identifier;
    // A current user without an email has Facebook linked to the existing account unless
    // registerOnFacebook asks for a new registration.
    if (hasNoEmail() && !registerOnFacebook) {
      connectFacebook(identifier, newsletter);
    } else {
      apiClient.registerFacebookUser(identifier, newsletter, new RegisterCallback());
    }
  }

  public void loadOrders(boolean current) {
    // The current flag is set on the returned QueryOptions; defaultCallback uses it to decide
    // whether the request is held for replay after re-login.
    apiClient.getOrders(new EntityListCallback<>(46928, Order.class)).setCurrent(current);
  }


  public boolean retryFacebookLogin(boolean newsletter, boolean registerOnFacebook) {
    // Returns false without a stored token, which retryLastLogin passes on.
    if (facebookToken != null) {
      logger.info("retry login with last FB token");
      loginWithFacebook(facebookToken, newsletter, registerOnFacebook);
      return true;
    } else {
      return false;
    }
  }


  public void logout() {
    this.apiClient.deleteCurrentSession(new ResponseErrorHandler<Void>(DataModel.this.defaultCallback) {
      @Override
      public void onResponse(int status, Void body, QueryOptions state) {
        logger.info("logout success");
        // Only on success: the current user id is reset to 0, credentials are cleared and 46869 is
        // posted.
        database.setCurrentUserId(0);
        clearCredentials();
        notifyUi(46869);
        super.onResponse(status, body, state);
      }
    });
  }


  public void loadDealLikes(long userId) {
    // Ids of 0 or less send nothing; message code 0 keeps the list update silent.
    if (userId > 0) {
      apiClient.getDealLikes(userId,
              new EntityListCallback<>(0, DealLike.class).filterBy("user_server_id", userId));
    }
  }


  public void refreshDealProducts(Deal deal) {
    apiClient.getDealProducts(deal.getServerId(), new ProductsCallback(deal));
  }


  public void deleteFriend(final User friend) {
    apiClient.removeFriendship(friend.getServerId(), new ResponseErrorHandler<Void>(this.defaultCallback) {
      @Override
      public void onResponse(int status, Void body, QueryOptions state) {
        super.onResponse(status, body, state);
        database.runAsync(UserFriendship.class, new ConsumerFunction<Dao<UserFriendship, Long>, SQLException>() {
          @Override
          public void accept(Dao<UserFriendship, Long> dao) throws SQLException {
            // delete the friendship in both directions
            DeleteBuilder<UserFriendship, Long> builder = dao.deleteBuilder();
            // The two and-pairs are joined by or(2): (friend = F and user = me) or (friend = me
            // and user = F).
            builder.where().eq("friend_server_id", friend.getServerId()).and()
                    .eq("user_server_id", database.getCurrentUserId()).
                    eq("friend_server_id", database.getCurrentUserId()).and().
                    eq("user_server_id", friend.getServerId())
                    .or(2);
            logger.info(builder.prepareStatementString());
            builder.delete();
          }
        });
        // Runs without waiting for the queued delete, and 46883 is posted right after.
        database.refreshCurrentUser();
        notifyUi(46883);
      }
    });
  }


  public void fetchUrl(final String url) {
    // Bypasses defaultCallback: success posts 46858 with body and url, failure 46859 with error
    // and url.
    apiClient.fetchUrl(url, new ResponseHandler<QueryOptions>() {
      @Override
      public void deliver() {
        if (success) {
          notifyUi(46858, body, url);
        } else {
          notifyUi(46859, error, url);
        }
      }
    });
  }


  public void loadPaymentMeans(boolean current) {
    apiClient.getPaymentMeans(
            new EntityListCallback<>(46929, PaymentMean.class))
            .setCurrent(current);
  }


  public void refreshCurrentUser() {
    this.apiClient.getCurrentUser(new UserCallback(true));
  }


  /**
   * What a session needs of the user: the current user (with its deal likes) and the
   * notifications the navigation badges count.
   */
  public void loadUserData() {
    refreshCurrentUser();
    loadAllNotifications();
  }


  /**
   * The data every user sees: deals, categories and card units.
   */
  public void loadAppData() {
    loadDeals();
    loadCategories();
    loadAllCardUnits();
  }


  public void loadCardsForUser(long userId) {
    // Only this user's stored cards are replaced; 46887 follows.
    apiClient.getUserCards(userId,
            new EntityListCallback<Card>(46887, Card.class)
            .filterBy("user_id", userId));
  }


  public void toggleDealLike(final Deal deal) {
    // The choice rests on the local like state at the time of the call.
    if (database.isDealLiked(deal)) {
      apiClient.removeDealLike(deal.getServerId(), new ResponseErrorHandler<Void>(DataModel.this.defaultCallback) {
        @Override
        public void onResponse(int status, Void body, QueryOptions state) {
          super.onResponse(status, body, state);
          DealLike dealLike = database.getDealLike(deal.getServerId());
          if (dealLike != null) {
            database.deleteAsync(dealLike);
          }
          // Like rows and the deal's like count are adjusted locally by -1 here and +1 below, then
          // 46897 or 46896 is posted.
          database.adjustDealLikes(deal.getDbId(), -1);
          notifyUi(46897);
        }
      });
    } else {
      DealLike dealLike = new DealLike(deal.getServerId(), database.getCurrentUserId());
      apiClient.addDealLike(dealLike, new ResponseErrorHandler<DealLike>(DataModel.this.defaultCallback) {
        @Override
        public void onResponse(int status, DealLike body, QueryOptions state) {
          super.onResponse(status, body, state);
          database.saveAsync(body);
          database.adjustDealLikes(deal.getDbId(), 1);
          notifyUi(46896);
        }
      });
    }
  }


  public void loadSuggestedTrades(boolean current) {
    Trade.State[] states = new Trade.State[]{Trade.State.SUGGESTED};
    apiClient.getSentTrades(
            tradeQuery().filterByAll(new String[]{"from_user_id", "state"}, new Object[]{database.getCurrentUser().getDbId(), states}),
            states
    ).setCurrent(current);
  }


  public Order createOrder(Deal deal) {
    Order cart = new Order();
    // A null age is passed to pick the product; without a product no cart is made and null is
    // returned.
    Product product = database.findProductByDealAndAge(deal.getDbId(), null);
    if (product != null) {
      cart.setProductId(product.getServerId());
      cart.setUserId(database.getCurrentUserId());
      // Written synchronously so the cart has a dbId before OrderCallback copies it onto the
      // reply.
      database.createOrUpdateSync(cart);
      // Deals with options are not sent yet; setOrderProduct sends the order once a product is
      // chosen.
      if (deal.getOptions() == null || deal.getOptions().size() == 0) {
        // submit the order to the server
        apiClient.createOrder(cart, new OrderCallback(cart));
      }
      cart.setProduct(product);
    } else {
      cart = null;
    }
    return cart;
  }


  public void loadUserSettings() {
    apiClient.getSettings(new ItemCallback<UserSettings>() {
      @Override
      public void onResponse(int status, UserSettings item, QueryOptions state) {
        // The reply is tied to the current user id before ItemCallback saves it.
        item.setUserServerId(database.getCurrentUserId());
        super.onResponse(status, item, state);

      }
    });
  }


  public void loadCredits(long userId) {
    // Silent update limited to this user's credits.
    apiClient.getUserCredits(userId,
            new EntityListCallback<>(0, Credit.class).filterBy("user_server_id", userId));
  }


  public void loadIncomingTrades(boolean current) {
    Trade.State[] states = new Trade.State[]{Trade.State.SENT, Trade.State.CANCELLED, Trade.State.ACCEPTED};
    apiClient.getReceivedTrades(
            tradeQuery()
            .filterByAll(new String[]{"to_user_id", "state"},
                    new Object[]{database.getCurrentUser().getDbId(), states}),
            states
    ).setCurrent(current);
  }


  public void loadDeals() {
    // No filter columns, so the purge depends on whether Deal is a ServerEntity.
    apiClient.getDeals(new EntityListCallback<>(46881, Deal.class));
  }


  public void loadFriendships(final long userId) {
    apiClient.getUserFriendships(userId, new ResponseErrorHandler<Collection<UserFriendship>>(DataModel.this.defaultCallback) {
      @Override
      public void onResponse(int status, Collection<UserFriendship> body, QueryOptions state) {
        super.onResponse(status, body, state);
        for (UserFriendship f : body) {
          // Users come from the local database and are null when not stored.
          f.setUser(database.getByServerId(User.class, f.getUserServerId()));
        }
        // This user's stored friendships are deleted before the new list is queued for saving.
        database.deleteWhere(UserFriendship.class, "user_server_id", userId);
        database.saveAllAsync(UserFriendship.class, body);
        database.refreshCurrentUser();
      }
    });
  }


  public void loadSentTrades(boolean current) {
    Trade.State[] states = new Trade.State[]{Trade.State.SENT, Trade.State.ACCEPTED, Trade.State.DECLINED};
    apiClient.getSentTrades(tradeQuery().filterByAll(new String[]{"from_user_id", "state"},
            new Object[]{database.getCurrentUser().getDbId(), states}), states
    ).setCurrent(current);
  }


  public void loadCategories() {
    apiClient.getCategories(new EntityListCallback<>(46885, Category.class));
  }

  public void loadFriendRequests(final long userId) {
    apiClient.getUserFriendRequests(userId, new ResponseErrorHandler<Collection<UserFriendRequest>>(DataModel.this.defaultCallback) {
      @Override
      public void onResponse(int status, Collection<UserFriendRequest> body, QueryOptions state) {
        super.onResponse(status, body, state);
        for (UserFriendRequest r : body) {
          User user = database.getByServerId(User.class, r.getAddresseeServerId());
          // A placeholder holding only the server id stands in for addressees not stored locally.
          if (user == null) {
            user = new User();
            user.setServerId(r.getAddresseeServerId());
          }
          r.setAddressee(user);
        }
        // Requests where the user is either addressee or requester are removed before the new list
        // is saved.
        database.deleteWhere(UserFriendRequest.class, "addressee_server_id", userId);
        database.deleteWhere(UserFriendRequest.class, "requester_server_id", userId);
        database.saveAllAsync(UserFriendRequest.class, body);
        database.refreshCurrentUser();
      }
    });
  }


  public void loadAllCardUnits() {
    // Unfiltered list of every card unit; 46886 follows.
    apiClient.getCardUnits(new EntityListCallback<>(46886, CardUnit.class));
  }


  public void loadAllNotifications() {
    apiClient.getNotifications(new EntityListCallback<>(46890, Notification.class));
  }


  public void loadUnreadNotifications() {
    // Fetched with true and null as filters, stored through the same callback as all
    // notifications.
    apiClient.getFilteredNotifications(true, null, new EntityListCallback<>(46890, Notification.class));
  }

  public void loadInstantPrizeCards() {
    apiClient.getInstantPrizeCards(new EntityListCallback<InstantPrizeCard>(46890, InstantPrizeCard.class) {
      @Override
      public void onResponse(int status, Collection<InstantPrizeCard> items, QueryOptions options) {
        // Cards without a user are given the current user before the purge and save run.
        for (InstantPrizeCard card : items) {
          if (card.getUser() == null) {
            card.setUser(getDatabase().getCurrentUser());
          }
        }
        super.onResponse(status, items, options);
      }
    });
  }


  public void markContestAnswered() {
    // The current user's settings object is changed in memory and sent; the reply is saved without
    // a UI message.
    UserSettings settings = getDatabase().getCurrentUser().getSettings();
    settings.setContestAnswered(true);
    apiClient.updateSettings(settings, new ItemCallback<UserSettings>(0));
  }


  public String getUsername() {
    return username;
  }


  public String getPassword() {
    return password;
  }


  public String getFacebookToken() {
    return facebookToken;
  }


  /**
   * Only the stored credentials are cleared; the database's current user id stays as it is.
   */
  private void clearCredentials() {
    this.username = null;
    this.lastRegisterUsername = null;
    this.password = null;
    this.facebookToken = null;
  }

  public boolean hasNoEmail() {
    User currentUser = getDatabase().getCurrentUser();
    // False when there is no current user, so a fresh install registers or logs in normally.
    return currentUser != null && currentUser.getEmail() == null;
  }

  public QueryOptions connectFacebook(String token, boolean newsletter) {
    // Throws while no user is logged in; otherwise returns the request's QueryOptions.
    if (getDatabase().getCurrentUserId() == 0) {
      throw new IllegalStateException("can't connect with facebook if not logged in");
    }
    return apiClient.updateUserWithFacebook(token, getDatabase().getCurrentUserId(), newsletter, new RegisterCallback());
  }

  /**
   * Own deals are the deals the user holds cards of, split by the user's likes, so both are loaded.
   */
  public void loadOwnDeals(long userId) {
    loadCardsForUser(userId);
    loadDealLikes(userId);
  }

}
