/*
 * Offers typed reads and writes over a local ORMLite database of deals, cards, users, friendships,
 * trades, notifications, orders and prices, built on the inherited GenericDao helpers. Most reads
 * wrap an ORMLite query in a ThrowingFunction handed to execute with the entity class. Writes such
 * as like counts and bulk deletes go through runAsync with a ConsumerFunction that casts the Dao
 * it receives. Several queries build subqueries (friend ids, liked deal ids, owned-card deal ids),
 * nest them with IN and join clauses with ORMLite's counted and/or. The current user is held as a
 * server id plus a lazily loaded User, and the like lookups treat an id of 0 as no user.
 */
package ch.miveno.dao;

import ch.miveno.entities.Address;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Category;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealLike;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.DealOption.Value;
import ch.miveno.entities.DealPrice;
import ch.miveno.entities.Image;
import ch.miveno.entities.InstantPrize;
import ch.miveno.entities.InstantPrizeCard;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Notification.MessageCode;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.Trade;
import ch.miveno.entities.Trade.State;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;
import ch.miveno.entities.UserSettings;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import net.brineza.util.ConsumerFunction;
import net.brineza.util.ThrowingFunction;
import net.brineza.util.Utils;
import net.brineza.util.dao.GenericDao;
import net.brineza.util.dao.entity.DbEntity;
import net.brineza.util.dao.entity.ServerEntity;

public class MivenoDao extends GenericDao {
	private final Logger logger = Logger.getLogger("MivenoDao");

	/**
	 * Server id of the signed-in user, resolved through getByServerId; getDealLike and
	 * isDealLikedById read 0 as no user.
	 */
	private long currentUserId;
	/**
	 * Cache of the User row for currentUserId. getCurrentUser fills it on first use, and
	 * refreshCurrentUser clears it when it no longer matches the id.
	 */
	private User currentUser;
	
	public MivenoDao(ConnectionSource connectionSource, Executor updateExecutor, ExecutorService queryExecutor) {
		super(connectionSource, updateExecutor, queryExecutor);
	}
	
	/**
	 * Shared by hasDealLike and getDealLike: matches a like by the deal's and the user's server
	 * ids, so callers must pass server ids, not local ids.
	 */
	private Where<DealLike, Long> dealLikeWhere(long dealServerId, long userServerId, Dao<DealLike, Long> dao) throws SQLException {
		return dao.queryBuilder()
				.where().eq("deal_server_id", dealServerId).and().eq("user_server_id", userServerId);
	}

	/**
	 * Builds id IN (SELECT friend_id FROM friendships WHERE user_id = userId), ordered by user
	 * name ignoring case with SQLite's NOCASE collation. userId is a local db id, unlike
	 * hasFriendship, which matches server ids. The Where is returned open so searchFriends can
	 * append more clauses.
	 */
	private Where<User, Long> friendsWhere(final long userId, Dao<User, Long> dao) throws SQLException {
		QueryBuilder<UserFriendship, Long> friendIds = getDao(UserFriendship.class).queryBuilder()
				.selectColumns("friend_id");
		friendIds.where().eq("user_id", userId);
		return dao.queryBuilder()
				.orderByRaw("user_name COLLATE NOCASE ASC")
				.where().in("id", friendIds);
	}
	
	/**
	 * Appends three LIKE clauses and folds them with or(3), so a user matches when any of first,
	 * last or user name fits the pattern. The caller must still join this group with the clauses
	 * already on the Where.
	 */
	private Where<User, Long> filterByName(CharSequence sequence, Where<User, Long> nameWhere) throws SQLException {
		String likePattern = Utils.likePattern(sequence);
		return nameWhere.like("first_name", likePattern)
				.like("last_name", likePattern)
				.like("user_name", likePattern)
				.or(3);
	}
	
	/**
	 * Trades in one state where the current user appears in any of the given columns.
	 */
	private Collection<? extends Trade> findTrades(State state, String... userFields) {
		return queryTrades(new State[] { state }, userFields);
	}
	
	/**
	 * Trades where the current user appears in the single given column and the state is any of the
	 * given states.
	 */
	private Collection<? extends Trade> findTradesByColumn(final String columnName, State... states) {
		return queryTrades(states, new String[] { columnName });
	}

	// Trades where the current user is in one of the given columns and whose state is one of the given states.
	private Collection<? extends Trade> queryTrades(final State[] states, final String[] idColumns) {
		return execute(Trade.class, new ThrowingFunction<Collection<? extends Trade>, Dao<Trade, Long>, SQLException>() {
			@Override
			public Collection<? extends Trade> apply(Dao<Trade, Long> dao) throws SQLException {
				Where<Trade, Long> where = dao.queryBuilder()
						.orderBy("time_updated", false).where();
				// Counts how many of the two groups (user columns, states) were added, because
				// ORMLite's counted and/or fold the most recent clauses on the Where stack.
				int filterCount = 0;
				if (idColumns != null && idColumns.length > 0) {
					// Every column is compared with the current user's local id, so a current user
					// must be loadable; otherwise getCurrentUser returns null and getDbId throws.
					for (String idColumn : idColumns) {
						where.eq(idColumn, getCurrentUser().getDbId());
					}
					if (idColumns.length > 1) {
						where.or(idColumns.length);
					}
					filterCount++;
				}
				if (states != null && states.length > 0) {
					for (State state : states) {
						where.eq("state", state);
					}
					if (states.length > 1) {
						where.or(states.length);
					}
					filterCount++;
				}
				// For findTradesByColumn("to_user_id", ACCEPTED, CANCELLED), the stack holds
				// to_user_id = me, state = ACCEPTED, state = CANCELLED. or(2) folds the two
				// states, then and(2) gives to_user_id = me AND (ACCEPTED OR CANCELLED). A group
				// with a single value needs no or.
				if (filterCount == 2) {
					where.and(2);
				}
				return where.query();
			}
		});
	}
	
	/**
	 * Filters deals, sorted by number, through two optional IN subqueries on server_id. With liked
	 * true and both subqueries present, the result is deals that are liked and owned. With liked
	 * false the liked subquery is negated, giving owned deals that are not liked. A null subquery
	 * is left out.
	 */
	private List<Deal> filterDeals(Dao<Deal, Long> dao, QueryBuilder<DealLike, Long> dealIdsLiked, 
			QueryBuilder<Card, Long> dealIdsWithCards, boolean liked) throws SQLException {
		Where<Deal, Long> where = dao.queryBuilder()
				.orderBy("number", true).where();
		if (dealIdsLiked != null) {
			// ORMLite's not() negates the clause that follows it, here the IN on liked ids.
			if (!liked) {
				where.not();
			}
			where.in("server_id", dealIdsLiked);
		}
		// The bare and() joins the clause before it with the one after it, so it is added only
		// when both subqueries are present.
		if (dealIdsLiked != null && dealIdsWithCards != null) {
			where.and();
		}
		if (dealIdsWithCards != null) {
			where.in("server_id", dealIdsWithCards);
		}
		return where.query();
	}
	
	/**
	 * Subquery of the distinct deal ids in which the user holds a card row with quantity at least
	 * 1; rows at quantity 0 do not count as owned.
	 */
	private QueryBuilder<Card, Long> ownedCardDealIds(final long userId) throws SQLException {
		QueryBuilder<Card, Long> queryBuilder = getDao(Card.class).queryBuilder()
				.distinct().selectColumns("deal_id");
		queryBuilder.where().ge("quantity", 1).and().eq("user_id", userId);
		return queryBuilder;
	}
	
	/**
	 * Subquery of the distinct deal server ids the user has liked. userId is compared with
	 * user_server_id, so it must be a server id.
	 */
	private QueryBuilder<DealLike, Long> likedDealIds(final long userId) throws SQLException {
		QueryBuilder<DealLike, Long> queryBuilder = getDao(DealLike.class).queryBuilder()
				.distinct().selectColumns("deal_server_id");
		queryBuilder.where().eq("user_server_id", userId);
		return queryBuilder;
	}
	
	/**
	 * Looks up the user's card row for the unit's deal and number; a missing row reads as quantity
	 * 0.
	 */
	public int getCardQuantity(final CardUnit unit, final long userId) {
		return Utils.toInt(execute(Card.class, new ThrowingFunction<Integer, Dao<Card, Long>, SQLException>() {
			@Override
			public Integer apply(Dao<Card, Long> dao) throws SQLException {
				Card card = dao.queryBuilder()
						.where()
							.eq("deal_id", unit.getDealServerId())
							.and()
							.eq("number", unit.getNumber())
							.and()
							.eq("user_id", userId)
							.queryForFirst();
				return card == null ? 0 : card.getQuantity();
			}
		})); 
		
	}

	/**
	 * Counts notifications whose code is any of the given codes and that are not yet consumed. The
	 * cast passes the codes as the IN list's values.
	 */
	public int countUnconsumedNotifications(final MessageCode... messages) {
		return Utils.toInt(execute(Notification.class, new ThrowingFunction<Integer, Dao<Notification, Long>, SQLException>() {
			@Override
			public Integer apply(Dao<Notification, Long> dao) throws SQLException {
				return (int) dao.queryBuilder()
						.where()
							.in("code", (Object[]) messages)
							.and()
							.eq("is_consumed", false)
							.countOf();
			}
		}));
	}
	
	/**
	 * Looks up by local id, unlike getDealByServerId.
	 */
	public Deal getDealByDbId(long dbId) {
		return findById(Deal.class, dbId);
	}

	/**
	 * Image of the card's unit, or Image.EMPTY when no unit matches the card's number and deal.
	 */
	public Image getCardImage(Card card) {
		CardUnit cardUnit = getCardUnit(card);
		return cardUnit != null ? cardUnit.getImage() : Image.EMPTY;
	}
	
	/**
	 * Returns the deal's first product suited to the age. With age 12 the clauses read (min_age <=
	 * 12 OR min_age IS NULL) AND deal_id = dealId; a null age matches on the deal only.
	 */
	public Product findProductByDealAndAge(final long dealId, final Integer age) {
		return execute(Product.class, new ThrowingFunction<Product, Dao<Product, Long>, SQLException>() {
			@Override
			public Product apply(Dao<Product, Long> dao) throws SQLException {
				Where<Product, Long> where = dao.queryBuilder().where();
				if (age != null) {
					where.le("min_age", age).isNull("min_age").or(2).and();
				}				
				// The trailing and() left by the age branch joins the age group with this deal
				// clause.
				return where.eq("deal_id", dealId).queryForFirst();
			}
		});
	}
	
	/**
	 * Finds a product that carries every given option value. Each value adds id IN (SELECT
	 * product_id FROM config values WHERE value_id = v), and and(n) folds them all. With values a
	 * and b, a product linked only to a is not returned.
	 */
	public Product findProductByOptions(final Collection<DealOption.Value> options) {
		return execute(Product.class, new ThrowingFunction<Product, Dao<Product, Long>, SQLException>() {
			@Override
			public Product apply(Dao<Product, Long> dao) throws SQLException {
				Where<Product, Long> where = dao.queryBuilder().where();
				for (DealOption.Value value : options) {
					// Each value gets a fresh subquery, because each tests membership on its own.
					QueryBuilder<Product.ConfigValue, Long> valueSub = 
							getDao(Product.ConfigValue.class).queryBuilder();
					valueSub.selectColumns("product_id").where().eq("value_id", value.getDbId());
					where.in("id", valueSub);
				}
				return where.and(options.size()).queryForFirst();
			}
		});
	}
	
	/**
	 * Friends of userId whose first, last or user name matches the text. and(2) joins the friend
	 * IN clause from friendsWhere with the folded name group.
	 */
	public Collection<? extends User> searchFriends(final long userId, final CharSequence text) {
		return execute(User.class, new ThrowingFunction<Collection<? extends User>, Dao<User, Long>, SQLException>() {
			@Override
			public Collection<? extends User> apply(Dao<User, Long> dao) throws SQLException {
				return filterByName(text, friendsWhere(userId, dao)).and(2).query();
			}
		});
	}
	
	public Collection<User> getFriendsList(User user) {
		return getFriendsOf(user.getDbId());
	}

	/**
	 * Trades sent to the current user: still-SENT ones first, then accepted and cancelled ones
	 * unless onlySent is set. Each part is newest first, but the joined list is not re-sorted.
	 */
	public Collection<? extends Trade> getIncomingTrades(boolean onlySent) {
		List<Trade> results = new ArrayList<Trade>(findTradesByColumn("to_user_id", State.SENT));
		if (!onlySent) {
			results.addAll(findTradesByColumn("to_user_id", State.ACCEPTED, State.CANCELLED));
		}
		return results;
	}
	
	public List<Deal> getAllDeals() {
		return queryOrdered(Deal.class, "number");
	}
	
	/**
	 * Deals of the category matched by its server id, featured ones first (is_featured
	 * descending), then by number.
	 */
	public List<Deal> getDealsByCategory(final Category category) {
		return execute(Deal.class, new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>() {
			@Override
			public List<Deal> apply(Dao<Deal, Long> dao) throws SQLException {
				return dao.queryBuilder()
						.orderBy("is_featured", false)
						.orderBy("number", true)
						.where()
						.eq("category_id", category.getServerId())
						.query();
			}
		});
	}
	
	public List<CardUnit> getCardUnits(final Deal deal) {
		return execute(CardUnit.class, new ThrowingFunction<List<CardUnit>, Dao<CardUnit, Long>, SQLException>() {
			@Override
			public List<CardUnit> apply(Dao<CardUnit, Long> dao) throws SQLException {
				return dao.queryBuilder().orderBy("number", true).where()
					.eq("deal_server_id", deal.getServerId()).query();
			}
		});		
	}
	
	/**
	 * Each non-null filter adds one clause. Two or more clauses are folded by and(count); a single
	 * clause stands on its own.
	 */
	public List<Notification> findNotifications(final MessageCode code, final Boolean seen, final Boolean consumed) {
		return execute(Notification.class, new ThrowingFunction<List<Notification>, Dao<Notification, Long>, SQLException>() {
			@Override
			public List<Notification> apply(Dao<Notification, Long> dao) throws SQLException {
				Where<Notification, Long> where = dao.queryBuilder()
						.orderBy("time_created", false).where();
				int count = 0;
				if (code != null) {
					where.eq("code", code);
					count++;
				}
				if (seen != null) {
					where.eq("is_seen", seen);
					count++;
				}
				if (consumed != null) {
					where.eq("is_consumed", consumed);
					count++;
				}
				if (count > 1) {
					where.and(count);
				}
				return where.query();
			}
		});
	}
	
	/**
	 * Matches name against the LIKE pattern built from the term. A numeric term also matches the
	 * deal number, so "42" finds deal 42 as well as any name that fits the pattern.
	 */
	public List<Deal> searchDeals(final CharSequence searchTerm) {
		return execute(Deal.class, new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>() {
			@Override
			public List<Deal> apply(Dao<Deal, Long> dao) throws SQLException {
				Where<Deal,Long> where = dao.queryBuilder().where().like("name", Utils.likePattern(searchTerm));
				if (Utils.isNumeric(searchTerm)) {
					where.or().eq("number", searchTerm);
				}
				return where.query();
			}
		});
	}
	
	/**
	 * With liked true, returns deals the user both likes and holds cards of; with liked false,
	 * deals held but not liked. userId feeds both subqueries, matched as user_server_id for likes
	 * and as user_id for cards.
	 */
	public List<Deal> getDealsOfUser(final boolean liked, final long userId) {
		return execute(Deal.class, new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>() {
			@Override
			public List<Deal> apply(Dao<Deal, Long> dao) throws SQLException {
				return filterDeals(dao, likedDealIds(userId), ownedCardDealIds(userId), liked);
			}
		});
	}
	
	
	/**
	 * First row of cls whose server_id equals serverId; used here for users, deals and categories.
	 */
	public <T extends DbEntity> T getByServerId(final Class<T> cls, final long serverId) {
		return  execute(cls, new ThrowingFunction<T, Dao<T, Long>, SQLException>() {
			@Override
			public T apply(Dao<T, Long> dao) throws SQLException {
				return dao.queryBuilder()
						.where().eq("server_id", serverId)
						.queryForFirst();
			}
		});
	}

	/**
	 * Runs through runAsync. dealId is matched against the local id column, not server_id.
	 */
	public void adjustDealLikes(final long dealId, final int adjustment) {
		runAsync(Deal.class, new ConsumerFunction() {			
			public void adjustLikes(Dao<Deal, Long> dao) throws SQLException {
				// %+d always writes the sign, so an adjustment of -1 gives MAX(num_likes -1, 0)
				// and +1 gives MAX(num_likes +1, 0). The arithmetic runs in SQL on the stored
				// count.
				UpdateBuilder<Deal,Long> update = dao.updateBuilder();
				// Never let the like count drop below zero.
				update.updateColumnExpression("num_likes", String.format("MAX(%s %+d, 0)", "num_likes", adjustment));
				update.where().eq("id", dealId);
				update.update();
			}

			@Override
			@SuppressWarnings("unchecked")
			public void accept(Object t) throws Throwable {
				adjustLikes((Dao<Deal, Long>) t);
			}
		});
	}

	/**
	 * Hands the product the option and value Daos plus its deal to build its configuration; SQL
	 * errors reach the caller.
	 */
	public void initProductConfiguration(Product product) throws SQLException {
		product.initConfiguration(getDao(DealOption.class), getDao(DealOption.Value.class), product.getDeal());
	}

	/**
	 * Maps each entity to its server id, then deletes the rows of cls outside that set, within the
	 * optional column filter. An empty collection gives an empty id set, which deleteNotIn
	 * handles.
	 */
	public <T extends ServerEntity> void deleteMissing(Class<T> cls, Collection<? extends T> entities, String[] filterColumns, Object[] filterValues) {
		deleteNotIn(cls, Utils.map(entities, new Utils.Mapper<T, Long>() {
			@Override
			public Long apply(T item) {
				return item.getServerId();
			}
		}), filterColumns, filterValues);
	}
	
	@Override
	public void initialize(Class<?> ... entityClasses) {
		super.initialize(entityClasses);
		super.initialize(Image.class,User.class, Address.class, UserSettings.class, UserFriendship.class, UserFriendRequest.class, DealLike.class,
				Deal.class, DealOption.class, DealOption.Value.class, Category.class, 
				DealPrice.class, Credit.class, CardUnit.class, Card.class, InstantPrizeCard.class, InstantPrizeCard.RedemptionInfo.class, 
				InstantPrize.class, Product.class, Product.ConfigValue.class, Order.class, Order.Payment.class,
				PaymentMean.class, Trade.class, Trade.Card.class,
				Notification.class);
	}

	/**
	 * True when a like row links the deal and user server ids.
	 */
	public boolean hasDealLike(final long dealId, final long userId) {
		return Utils.isTrue(execute(DealLike.class, new ThrowingFunction<Boolean, Dao<DealLike, Long>, SQLException>() {
			@Override
			public Boolean apply(Dao<DealLike, Long> dao) throws SQLException {
				return dealLikeWhere(dealId, userId, dao).countOf() > 0;
			}
		}));
	}
	
	/**
	 * True when a friendship row runs from user to friend by server ids. It checks one direction
	 * only; areFriends checks both.
	 */
	public boolean hasFriendship(final User user, final User friend) {
		return Utils.isTrue(execute(UserFriendship.class, new ThrowingFunction<Boolean, Dao<UserFriendship, Long>, SQLException>() {
			@Override
			public Boolean apply(Dao<UserFriendship, Long> dao) throws SQLException {
				return dao.queryBuilder()
					.where().eq("user_server_id", user.getServerId())
							.and()
							.eq("friend_server_id", friend.getServerId())
					.countOf() > 0;
			}
		}));
		
	}

	/**
	 * Card unit with the card's number in the card's deal; the first match if there are several.
	 */
	public CardUnit getCardUnit(final Card card) {
		return execute(CardUnit.class, new ThrowingFunction<CardUnit, Dao<CardUnit, Long>, SQLException>() {
			@Override
			public CardUnit apply(Dao<CardUnit, Long> dao) throws SQLException {
				return dao.queryBuilder()
					.where().eq("number", card.getNumber())
							.and()
							.eq("deal_server_id", card.getDealServerId())
					.queryForFirst();
			}
		});
	}

	/**
	 * getByServerId narrowed to Deal.
	 */
	public Deal getDealByServerId(final long serverId) {
		return getByServerId(Deal.class, serverId);
	}

	/**
	 * Users who sent a friend request to the given user, matched by local ids: id IN (SELECT
	 * requester_id ... WHERE addressee_id = user's db id).
	 */
	public Collection<User> getFriendRequestersOf(final User user) {
		return execute(User.class, new ThrowingFunction<Collection<User>, Dao<User, Long>, SQLException>() {
			@Override
			public Collection<User> apply(Dao<User, Long> dao) throws SQLException {
				QueryBuilder<UserFriendRequest, Long> queryBuilder = getDao(UserFriendRequest.class).queryBuilder()
						.selectColumns("requester_id");
				queryBuilder.where().eq("addressee_id", user.getDbId());
				return dao.queryBuilder().where().in("id", queryBuilder).query();
			}
		});
	}

	public List<Order> getOrders() {
		return queryOrdered(Order.class, "status");
	}

	/**
	 * Deals the user likes (liked true) or does not like (liked false), with no card filter.
	 */
	public List<Deal> getLikedDeals(final boolean liked, final long userId) {
		return execute(Deal.class, new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>() {
			@Override
			public List<Deal> apply(Dao<Deal, Long> dao) throws SQLException {
				return filterDeals(dao, likedDealIds(userId), null, liked);
			}
		});
	}
	
	// Deletes the rows whose server id is not among the given ids, optionally restricted by column values.
	public <T extends ServerEntity> void deleteNotIn(final Class<T> cls, final Collection<Long> serverIds,
			final String[] filterColumns, final Object[] filterValues) {
		runAsync(cls, new ConsumerFunction() {
			public void deleteRows(Dao<T,Long> dao) throws SQLException {
				DeleteBuilder<T, Long> delete = dao.deleteBuilder();
				// Counts the id group and the column group so both can be joined by and(2) at the
				// end.
				int filterCount = 0;
				// Column filters apply only when names and values are both present and the same
				// length; otherwise they are dropped without error.
				boolean hasColumnValues = filterColumns != null && filterColumns.length > 0 &&
						filterValues != null && filterValues.length == filterColumns.length;
				// With no ids and no usable filter, no Where is built and the delete has no
				// condition, so every row of the table is removed. For ids {5, 7} plus a column
				// filter, rows other than 5 and 7 that meet the filter are deleted.
				Where<T, Long> where = (serverIds.size() > 0 || hasColumnValues) ?
						delete.where() : null;
				if (serverIds.size() > 0) {
					where.not().in("server_id", serverIds);
					filterCount++;
				}
				if (hasColumnValues) {
					applyWhere(where, filterColumns, filterValues);
					filterCount++;
				}
				if (filterCount == 2) {
					where.and(2);
				}
				delete.delete();
			}
			
			@Override
			@SuppressWarnings("unchecked")
			public void accept(Object t) throws Throwable {
				deleteRows((Dao<T,Long>) t);
			}
		});
	}

	public boolean isDealLiked(Deal deal) {
		return isDealLikedById(deal.getServerId());
	}
	
	/**
	 * Decided by a friendship row in either direction, not by friend requests.
	 */
	public boolean areFriends(User user, User otherUser) {
		return hasFriendship(user, otherUser) || hasFriendship(otherUser, user);
	}
	
	/**
	 * categoryId is a server id.
	 */
	public Category getCategory(long categoryId) {
		return getByServerId(Category.class, categoryId);
	}

	public List<PaymentMean> getPaymentMeans() {
		return queryOrdered(PaymentMean.class, "alias");
	}

	/**
	 * True only when the current user has exactly four card rows with quantity at least 1 for the
	 * deal; three or five such rows give false.
	 */
	public boolean hasCompleteSet(final Deal deal) {
		return Utils.isTrue(execute(Card.class, new ThrowingFunction<Boolean, Dao<Card,Long>, SQLException>() {
			@Override
			public Boolean apply(Dao<Card, Long> dao) throws SQLException {
				return dao.queryBuilder().where()
						.eq("user_id", getCurrentUserId()).and().eq("deal_id", deal.getServerId()).and()
						.ge("quantity", 1)
						.countOf() == 4;
			}
		}));
	}
	/**
	 * Checks for a request in one direction only, requester to addressee, matched by server ids.
	 */
	public boolean hasFriendRequest(final User requester, final User addressee) {
		return Utils.isTrue(execute(UserFriendRequest.class, new ThrowingFunction<Boolean, Dao<UserFriendRequest, Long>, SQLException>() {
			@Override
			public Boolean apply(Dao<UserFriendRequest, Long> dao) throws SQLException {
				return dao.queryBuilder().where()
						.eq("requester_server_id", requester.getServerId()).and().eq("addressee_server_id", addressee.getServerId())
						.countOf() > 0;
			}
		}));
	}

	/**
	 * Price row of the deal with the latest time_used, or null when the deal has none.
	 */
	public DealPrice getLatestDealPrice(final long dealId) {
		return execute(DealPrice.class, new ThrowingFunction<DealPrice, Dao<DealPrice, Long>, SQLException>() {
			@Override
			public DealPrice apply(Dao<DealPrice, Long> dao) throws SQLException {
				return dao.queryBuilder()
						.orderBy("time_used", false).where()
						.eq("deal_server_id", dealId).queryForFirst();
			}
		});
	}

	/**
	 * Instant prize cards of the current user by local id; a current user must be set.
	 */
	public List<InstantPrizeCard> getInstantPrizeCards() {
		return execute(InstantPrizeCard.class, new ThrowingFunction<List<InstantPrizeCard>, Dao<InstantPrizeCard, Long>, SQLException>() {
			@Override
			public List<InstantPrizeCard> apply(Dao<InstantPrizeCard, Long> dao) throws SQLException {
				return dao.queryBuilder().where()
						.eq("user_id", getCurrentUser().getDbId())
						.query();
			}
		});
	}

	public List<Notification> getAllNotifications() {
		return execute(Notification.class, new ThrowingFunction<List<Notification>, Dao<Notification, Long>, SQLException>() {
			@Override
			public List<Notification> apply(Dao<Notification, Long> dao) throws SQLException {
				return dao.queryBuilder().orderBy("time_created", false).query();
			}
		});
	}

	/**
	 * Deletes every price row of the deal, matched by its server id, through runAsync.
	 */
	public void deleteDealPrices(final long dealId) {
		runAsync(DealPrice.class, new ConsumerFunction() {
			public void deletePrices(Dao<DealPrice, Long> dao) throws SQLException {
				DeleteBuilder<DealPrice, Long> delete = dao.deleteBuilder();
				delete.where().eq("deal_server_id", dealId);
				delete.delete();
			}

			@Override
			@SuppressWarnings("unchecked")
			public void accept(Object t) throws Throwable {
				deletePrices((Dao<DealPrice, Long>) t);
			}
		});
	}

	/**
	 * Counts all card unit rows across all deals; this is the denominator of getCompletionRatio.
	 */
	public long countCardUnits() {
		return Utils.toLong(execute(CardUnit.class, new ThrowingFunction<Long, Dao<CardUnit,Long>, SQLException>() {
			@Override
			public Long apply(Dao<CardUnit, Long> dao) throws SQLException {
				return dao.countOf();
			}
		}));
	}

	/**
	 * False when the deal has no price row; otherwise the validity of the latest one.
	 */
	public boolean hasValidPrice(long dealId) {
		DealPrice price = getLatestDealPrice(dealId);
		return price != null && price.isValid();
	}

	public List<Category> getCategories() {
		return queryAll(Category.class);
	}

	/**
	 * Concatenates liked-and-owned deals with owned-but-not-liked deals. The two halves are
	 * disjoint, so the result is the user's owned deals with the liked ones first. A null half is
	 * skipped.
	 */
	public List<Deal> getDealsForUser(long userId) {
		List<Deal> likes = getDealsOfUser(true, userId),
				cards = getDealsOfUser(false, userId);
		List<Deal> deals = likes == null ? new ArrayList<Deal>() : new ArrayList<Deal>(likes);
		if (cards != null) {
			deals.addAll(cards);
		}
		return deals;
	}

	public Credit getCredit(final long userId) {
		return execute(Credit.class, new ThrowingFunction<Credit, Dao<Credit, Long>, SQLException>() {
			@Override
			public Credit apply(Dao<Credit, Long> creditDao) throws SQLException {
				return creditDao.queryBuilder().where().eq("user_server_id", userId)
					.queryForFirst();
			}
		});
	}
	
	/**
	 * The ten deals with the lowest rank values, in ascending order.
	 */
	public List<Deal> getTopRankedDeals() {
		return execute(Deal.class, new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>() {
			@Override
			public List<Deal> apply(Dao<Deal, Long> dealDao) throws SQLException {
				return dealDao.queryBuilder().orderBy("rank", true).limit(10L).query();
			}
		});
	}

	/**
	 * Null when no current user can be loaded.
	 */
	public Collection<? extends User> getCurrentFriends() {
		User user = getCurrentUser();
		return user == null ? null : getFriendsList(user);
	}

	/**
	 * True when at least one credit row belongs to the user server id; countCredits returns how
	 * many.
	 */
	public boolean hasCredit(final long userId) {
		return Utils.isTrue(execute(Credit.class, new ThrowingFunction<Boolean, Dao<Credit, Long>, SQLException>() {
			@Override
			public Boolean apply(Dao<Credit, Long> creditDao) throws SQLException {
				return creditDao.queryBuilder().where().eq("user_server_id", userId)
					.countOf() > 0;
			}
		}));
	}

	public long countCredits(final long userId) {
		return Utils.toLong(execute(Credit.class, new ThrowingFunction<Long, Dao<Credit, Long>, SQLException>() {
			@Override
			public Long apply(Dao<Credit, Long> creditDao) throws SQLException {
				return creditDao.queryBuilder().where().eq("user_server_id", userId)
					.countOf();
			}
		}));
	}

	public Collection<? extends User> getCurrentFriendRequests() {
		User user = getCurrentUser();
		return user == null ? null : getFriendRequestersOf(user);
	}
	
	/**
	 * Runs SELECT SUM(quantity) over the user's card rows as a raw value, so quantities add up:
	 * rows of 2 and 3 give 5.
	 */
	public long sumCardQuantity(final long userId) {
		return Utils.toLong(execute(Card.class, new ThrowingFunction<Long, Dao<Card, Long>, SQLException>() {
			@Override
			public Long apply(Dao<Card,Long> cardDao) throws SQLException {
				QueryBuilder<Card, Long> queryBuilder = cardDao.queryBuilder();
				queryBuilder.selectRaw("SUM(quantity)");
				queryBuilder.where().eq("user_id", userId);
				return cardDao.queryRawValue(queryBuilder.prepareStatementString());
			}
		}));
	}
	
	/**
	 * Loads the user for currentUserId on first use and keeps it. If none is found, the field
	 * stays null and the next call queries again.
	 */
	public User getCurrentUser() {
		if (this.currentUser == null) {
			this.currentUser = getByServerId(User.class, currentUserId);
			if (this.currentUser != null) {
				logger.info("current user: " + currentUser.getName() + " (" + currentUser.getServerId() + "/" + currentUser.getDbId() + "), friends.size() = " + currentUser.getFriends().size());
			}
		}
		return this.currentUser;
	}

	public long getCurrentUserId() {
		return currentUserId;
	}

	/**
	 * Number of distinct deals in which the user holds a card with quantity at least 1.
	 */
	public long countOwnedDeals(final long userId) {
		return Utils.toLong(execute(Card.class, new ThrowingFunction<Long, Dao<Card, Long>, SQLException>() {
			@Override
			public Long apply(Dao<Card,Long> cardDao) throws SQLException {
				return ownedCardDealIds(userId).countOf();
			}
		}));
	}

	/**
	 * Owned deals divided by all card units, capped at 1: 3 owned deals and 12 units give 0.25.
	 * The division runs in float, so with no card units it gives Infinity, capped to 1, or NaN
	 * when no deals are owned either.
	 */
	public float getCompletionRatio(long userId) {
		return Math.min(1, (float) countOwnedDeals(userId) / countCardUnits());
	}
	
	/**
	 * Reads the stored state of the order (server id, product, payment, status) back into it. An
	 * address that the server's order lacks is the user's stored one, which the order flow's address
	 * step set on the order and edits.
	 */
	public void refreshOrder(Order order) {
		refresh(order);
		// Requires a current user; its settings supply the address for either one that refresh
		// left null.
		UserSettings settings = getCurrentUser().getSettings();
		if (order.getBillingAddress() == null) order.setBillingAddress(settings.getBillingAddress());
		if (order.getShippingAddress() == null) order.setShippingAddress(settings.getShippingAddress());
	}

	/**
	 * Reloads the cached user when it still matches currentUserId; otherwise drops it so
	 * getCurrentUser loads the right one next time.
	 */
	public void refreshCurrentUser() {
		if (this.currentUser != null && this.currentUser.getServerId() == this.currentUserId) {
			refresh(this.currentUser);
		} else {
			this.currentUser = null;
		}
	}

	/**
	 * Counts notifications not yet seen, whatever their code or consumption state.
	 */
	public int countUnseenNotifications() {
		return Utils.toInt(execute(Notification.class, new ThrowingFunction<Integer, Dao<Notification,Long>, SQLException>() {
			@Override
			public Integer apply(Dao<Notification, Long> dao) throws SQLException {
				return (int) dao.queryBuilder().where().eq("is_seen", false).countOf();
			}
		}));
	}

	/**
	 * Value with the lowest server id among the option's values; optionId is matched against
	 * option_id.
	 */
	public Value getOptionValue(final long optionId) {
		return execute(Value.class, new ThrowingFunction<Value, Dao<Value,Long>, SQLException>() {
			@Override
			public Value apply(Dao<Value, Long> dao) throws SQLException {
				return dao.queryBuilder().orderBy("server_id", true)
						.where().eq("option_id", optionId).queryForFirst();
			}
		});
	}

	/**
	 * Trades in state SUGGESTED that the current user proposed.
	 */
	public Collection<? extends Trade> getSuggestedTrades() {
		return findTrades(State.SUGGESTED, "from_user_id");
	}

	/**
	 * Deals with at least one owned card. The liked subquery is null, so the liked flag has no
	 * effect.
	 */
	public List<Deal> getOwnedDeals(final long userId) {
		return execute(Deal.class, new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>() {
			@Override
			public List<Deal> apply(Dao<Deal, Long> dao) throws SQLException {
				return filterDeals(dao, null, ownedCardDealIds(userId), false);
			}
		});
	}

	/**
	 * Trades the current user sent: SENT ones first, then accepted and declined ones.
	 */
	public Collection<? extends Trade> getInitiatedTrades() {
		List<Trade> results = new ArrayList<Trade>(findTradesByColumn("from_user_id", State.SENT));
		results.addAll(findTradesByColumn("from_user_id", State.ACCEPTED, State.DECLINED));
		return results;
	}

	/**
	 * Deals with at least four owned card rows for the user: the owned-card subquery is grouped by
	 * deal and kept where count(*) >= 4.
	 */
	public List<Deal> getCompleteSetDeals(final long userId) {
		return execute(Deal.class, new ThrowingFunction<List<Deal>, Dao<Deal, Long>, SQLException>() {
			@Override
			public List<Deal> apply(Dao<Deal, Long> dao) throws SQLException {
				return dao.queryBuilder().where().in("server_id", ownedCardDealIds(userId).groupBy("deal_id").having("count(*) >= 4"))
						.query();
			}
		});
	}
	
	/**
	 * Initiated trades followed by incoming accepted or declined ones. Each part is newest first;
	 * the whole list is not re-sorted.
	 */
	public Collection<? extends Trade> getTradeHistory() {
		List<Trade> results = new ArrayList<Trade>(getInitiatedTrades());
		results.addAll(findTradesByColumn("to_user_id", State.ACCEPTED, State.DECLINED));
		return results;
	}
	
	/**
	 * Friends by local user id, ordered by user name ignoring case.
	 */
	public Collection<User> getFriendsOf(final long userId) {
		return execute(User.class, new ThrowingFunction<Collection<User>, Dao<User, Long>, SQLException>() {
			@Override
			public Collection<User> apply(Dao<User, Long> dao) throws SQLException {
				return friendsWhere(userId, dao).query();
			}
		});
	}

	/**
	 * First payment mean row in table order, with no sort applied.
	 */
	public PaymentMean getDefaultPaymentMean() {
		return execute(PaymentMean.class, new ThrowingFunction<PaymentMean, Dao<PaymentMean, Long>, SQLException>() {
			@Override
			public PaymentMean apply(Dao<PaymentMean, Long> dao) throws SQLException {
				return dao.queryBuilder().queryForFirst();
			}
		});
	}

	/**
	 * Setting the id refreshes or drops the cached user so getCurrentUser matches the new id.
	 */
	public void setCurrentUserId(long currentUserId) {
		this.currentUserId = currentUserId;
		refreshCurrentUser();
	}

	/**
	 * Null when there is no current user (id 0); otherwise the current user's like row for the
	 * deal server id.
	 */
	public DealLike getDealLike(final long dealId) {
		return getCurrentUserId() == 0 ? null : execute(DealLike.class, new ThrowingFunction<DealLike, Dao<DealLike, Long>, SQLException>() {
			@Override
			public DealLike apply(Dao<DealLike, Long> dao) throws SQLException {
				return dealLikeWhere(dealId, getCurrentUserId(), dao).queryForFirst();
			}
		});
	}

	/**
	 * A current user id of 0 returns false without running a query.
	 */
	public boolean isDealLikedById(long dealId) {
		return getCurrentUserId() != 0 && hasDealLike(dealId, getCurrentUserId());		
	}

	/**
	 * All products of the deal, unsorted.
	 */
	public List<Product> getProductsOfDeal(final long dealId) {
		return execute(Product.class, new ThrowingFunction<List<Product>, Dao<Product, Long>, SQLException>() {
			@Override
			public List<Product> apply(Dao<Product, Long> dao) throws SQLException {
				return dao.queryBuilder().where().eq("deal_id", dealId).query();
			}
		});
	}

	/**
	 * The user's card rows with a quantity of at least 1, by deal and number.
	 */
	public List<Card> getCardsForUser(final long userId) {
		return execute(Card.class, new ThrowingFunction<List<Card>, Dao<Card, Long>, SQLException>() {
			@Override
			public List<Card> apply(Dao<Card, Long> dao) throws SQLException {
				return dao.queryBuilder().orderBy("deal_id", true).orderBy("number", true)
						.where().ge("quantity", 1).and().eq("user_id", userId).query();
			}
		});
	}
}
