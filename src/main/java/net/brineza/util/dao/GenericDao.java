/*
 * Front end for ORMLite DAOs keyed by entity class with Long ids, running work either on the
 * caller's thread or on the given ExecutorService. Every operation passes through runWithDao. That
 * method counts the operation and reports its start and finish to the overridable onStarted and
 * onFinished hooks on the optional executor. It also turns any exception into a logged error and a
 * null result instead of throwing. initialize registers the DAOs that getDao looks up and creates
 * missing tables. Deletes cascade through ForeignCollectionHolder children before removing the
 * entity itself.
 */
package net.brineza.util.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brineza.util.ConsumerFunction;
import net.brineza.util.ThrowingFunction;
import net.brineza.util.Utils;
import net.brineza.util.dao.entity.DbEntity;

public class GenericDao {
    private final Logger logger = Logger.getLogger("GenericDao");
    private ConnectionSource connectionSource;
    /**
     * Optional; when null, the onStarted and onFinished hooks are not called.
     */
    private Executor executor;
    /**
     * Runs runAsync work; when null, that work runs on the calling thread instead.
     */
    private final ExecutorService service;
    private int pendingOps;

    public GenericDao(ConnectionSource connectionSource, Executor customExecutor, ExecutorService service) {
        this.connectionSource = connectionSource;
        executor = customExecutor;
        this.service = service;
        pendingOps = 0;
    }

    /**
     * Uses the runtime class, so a subclass instance is served by the DAO registered for its own
     * class.
     */
    private static <T> Class<T> classOf(T obj) {
        return (Class<T>) obj.getClass();
    }

    /**
     * preRun always comes before the action and postRun runs in finally, so onFinished follows
     * every started operation, failed ones included. A null type skips the DAO lookup and passes
     * null to the action. Any Throwable, including a failed lookup, is logged by handleError and
     * null is returned, so callers cannot tell a failure from a null result.
     */
    private <R, T extends DbEntity> R runWithDao(Class<T> type, ThrowingFunction<R, Dao<T, Long>, SQLException> action, boolean write, boolean async) {
        try {
            preRun(type, write, async);
            Dao<T, Long> dao = type == null ? null : getDao(type);
            return action.apply(dao);
        } catch (Throwable t) {
            return handleError(type, t);
        } finally {
            postRun(type, write, async);
        }
    }

    /**
     * Adapts a consumer to the function form; the result is discarded.
     */
    private <T extends DbEntity> void runAction(Class<T> type, ConsumerFunction<Dao<T, Long>, SQLException> action, boolean write, boolean async) {
        runWithDao(type, new ThrowingFunction.DaoConsumerAdapter(action), write, async);
    }

    /**
     * write is passed through to the hooks, while async reaches them as true only when the work
     * really runs on service.
     */
    private <T extends DbEntity> void submitAction(Class<T> entityClass, ConsumerFunction<Dao<T, Long>, SQLException> action, boolean write) {
        if (service == null) {
            logger.warning("can't run action asynchronously because no m_service is null");
            runAction(entityClass, action, write, false);
        } else {
            service.submit(new Runnable() {
                public void run() {
                    runAction(entityClass, action, write, true);
                }
            });
        }
    }

    /**
     * The hook is queued on executor rather than called directly, so it may run after the caller
     * has moved on.
     */
    private void postRun(final Class<? extends DbEntity> type, final boolean write, final boolean async) {
        if (executor != null) {
            executor.execute(new Runnable() {
                public void run() {
                    onFinished(type, write, async);
                }
            });
        }
    }

    /**
     * The counter is raised on the thread running the operation, before the start hook is queued.
     */
    private void preRun(final Class<? extends DbEntity> type, final boolean write, final boolean async) {
        pendingOps++;
        if (executor != null) {
            executor.execute(new Runnable() {
                public void run() {
                    onStarted(type, write, async);
                }
            });
        }
    }

    private <T extends DbEntity> Dao<T, Long> daoFor(T entity) throws SQLException {
        return getDao(classOf(entity));
    }

    /**
     * Deletes every child of each non-null collection, recursing into the children's own
     * collections. A child that is not a ForeignFieldContainer throws and stops the cascade, and
     * children deleted before it stay deleted.
     */
    private <T extends DbEntity> void deleteForeignCollections(T entity) throws SQLException {
        if (entity instanceof ForeignCollectionHolder) {
            ForeignCollectionHolder holder = (ForeignCollectionHolder) entity;
            for (Collection c : holder.getForeignCollections()) {
                if (c == null) {
                    continue;
                }

                for (Object obj : c) {
                    if (!(obj instanceof ForeignFieldContainer)) {
                        throw new SQLException("a foreign collection must be of ForeignFieldContainer");
                    }
                    deleteCascade((DbEntity) obj);
                }
            }
        }
    }

    /**
     * Children go first, depth-first, so the parent row is deleted last, through the DAO of the
     * entity's runtime class.
     */
    private <T extends DbEntity> void deleteCascade(T entity) throws SQLException {
        deleteForeignCollections(entity);

        Dao<T, Long> dao = daoFor(entity);
        dao.delete(entity);
    }

    /**
     * Returns the total rows changed across all entities, as reported by each createOrUpdate; the
     * write runs on the caller's thread.
     */
    public <T extends DbEntity> int createOrUpdateAll(Class<T> clazz, final Collection<T> entities) {
        return Utils.toInt(executeWrite(clazz, new ThrowingFunction<Integer, Dao<T, Long>, SQLException>() {
            public Integer apply(Dao<T, Long> dao) throws SQLException {
                int changed = 0;
                for (T e : entities) {
                    Dao.CreateOrUpdateStatus status = dao.createOrUpdate(e);
                    changed += status.getNumLinesChanged();
                }
                return changed;
            }
        }));
    }

    /**
     * Overridable; the returned null becomes the result of the failed operation.
     */
    protected <T> T handleError(Class<?> type, Throwable t) {
        logger.log(Level.SEVERE, "SQL exception in " + GenericDao.class.getSimpleName() + " for entity class: " + (type == null ? null : type.getSimpleName()), t);
        return null;
    }

    public <R, T extends DbEntity> R execute(Class<T> clazz, ThrowingFunction<R, Dao<T, Long>, SQLException> action) {
        return runWithDao(clazz, action, false, false);
    }

    public <T extends DbEntity> List<T> queryAll(final Class<T> clazz) {
        return execute(clazz, new ThrowingFunction<List<T>, Dao<T, Long>, SQLException>() {
            public List<T> apply(Dao<T, Long> dao) throws SQLException {
                return dao.queryForAll();
            }
        });
    }

    /**
     * The empty-column check throws directly, before any hook runs, unlike errors inside the
     * query, which are logged and give null.
     */
    public <T extends DbEntity> List<T> queryOrdered(final Class<T> clazz, final String orderByColumn) {
        if (Utils.isEmpty(orderByColumn)) {
            throw new IllegalArgumentException("can't order by empty column");
        }
        return execute(clazz, new ThrowingFunction<List<T>, Dao<T, Long>, SQLException>() {
            public List<T> apply(Dao<T, Long> dao) throws SQLException {
                return getDao(clazz).queryBuilder().orderBy(orderByColumn, true).query();
            }
        });
    }

    /**
     * columns and values are paired by index, so values needs at least as many entries as columns.
     * An Object[] value becomes IN. For example, columns {"a","b"} with values {1, new Object[]{2,
     * 3}} gives a = 1 AND b IN (2, 3).
     */
    protected <T extends DbEntity> void applyWhere(Where<T, Long> where, String[] columns, Object[] values) throws SQLException {
        // support for 'where x=y and w=z'
        for (int i = 0; i < columns.length; ++i) {
            String column = columns[i];
            Object value = values[i];
            if (value instanceof Object[]) {
                where.in(column, (Object[]) value);
            } else {
                where.eq(column, value);
            }
        }

        if (columns.length > 1) {
            where.and(columns.length);
        }
    }

    /**
     * Runs through runAsync, so with a service it returns before the rows are deleted, and
     * failures are only logged.
     */
    public <T extends DbEntity> void deleteWhere(final Class<T> clazz, final String column, final Object value) {
        runAsync(clazz, new ConsumerFunction<Dao<T, Long>, SQLException>() {
            @Override
            public void accept(Dao<T, Long> dao) throws SQLException {
                DeleteBuilder<T, Long> builder = dao.deleteBuilder();
                builder.where().eq(column, value);
                builder.delete();
            }
        });
    }

    /**
     * Always reported to the hooks as a write.
     */
    public <T extends DbEntity> void runAsync(Class<T> type, ConsumerFunction<Dao<T, Long>, SQLException> action) {
        submitAction(type, action, true);
    }

    /**
     * Empty by default; queued on executor when an operation starts.
     */
    protected void onStarted(Class<? extends DbEntity> type, boolean write, boolean async) {
    }

    /**
     * Unlike deleteWhere, this delete runs on the caller's thread.
     */
    public <T extends DbEntity> void deleteWhereIn(final Class<T> clazz, final String[] columns, final Object[] values) {
        executeWrite(clazz, new ConsumerFunction<Dao<T, Long>, SQLException>() {
            @Override
            public void accept(Dao<T, Long> dao) throws SQLException {
                DeleteBuilder<T, Long> builder = dao.deleteBuilder();
                Where<T, Long> where = builder.where();
                applyWhere(where, columns, values);
                builder.delete();
            }
        });
    }

    /**
     * Reloads the entity's fields from its stored row on the caller's thread, reported as a read.
     */
    public <T extends DbEntity> void refresh(final T entity) {
        execute(classOf(entity), new ConsumerFunction<Dao<T, Long>, SQLException>() {
            @Override
            public void accept(Dao<T, Long> dao) throws SQLException {
                dao.refresh(entity);
            }
        });
    }

    /**
     * DAOs are created at once with the object cache on, so getDao can find them and repeated
     * queries can return the same instances. A class whose DAO fails is logged and skipped. Table
     * creation is then queued with a null type, so no DAO is looked up for it, and each class's
     * failure is logged separately.
     */
    public void initialize(final Class<?>... classes) {
        for (Class<?> c : classes) {
            try {
                Dao dao = DaoManager.createDao(connectionSource, c);
                dao.setObjectCache(true);
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "could not create dao for class: " + c, e);
            }
        }

        runAsync(null, new ConsumerFunction<Dao<DbEntity, Long>, SQLException>() {
            @Override
            public void accept(Dao<DbEntity, Long> params) throws SQLException {
                for (Class<?> c : classes) {
                    try {
                        TableUtils.createTableIfNotExists(connectionSource, c);
                    } catch (SQLException e) {
                        logger.log(Level.SEVERE, "could not create table for class: " + c, e);
                    }
                }
            }
        });
    }

    /**
     * Same as execute but reported to the hooks as a write.
     */
    public <R, T extends DbEntity> R executeWrite(Class<T> clazz, ThrowingFunction<R, Dao<T, Long>, SQLException> action) {
        return runWithDao(clazz, action, true, false);
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public <T extends DbEntity> T findById(final Class<T> clazz, final long id) {
        return execute(clazz, new ThrowingFunction<T, Dao<T, Long>, SQLException>() {
            public T apply(Dao<T, Long> dao) throws SQLException {
                return dao.queryForId(id);
            }
        });
    }

    /**
     * The delete has no where clause, so every row of the table is removed.
     */
    public <T extends DbEntity> void deleteAll(Class<T> clazz) {
        runAsync(clazz, new ConsumerFunction<Dao<T, Long>, SQLException>() {
            @Override
            public void accept(Dao<T, Long> dao) throws SQLException {
                DeleteBuilder<T, Long> deleteBuilder = dao.deleteBuilder();
                deleteBuilder.delete();
            }
        });
    }

    /**
     * Entities are saved one by one. An exception stops the loop, leaves the earlier saves in
     * place and is only logged.
     */
    public <T extends DbEntity> void saveAllAsync(Class<T> clazz, final Collection<T> entities) {
        runAsync(clazz, new ConsumerFunction<Dao<T, Long>, SQLException>() {
            @Override
            public void accept(Dao<T, Long> dao) throws SQLException {
                for (T entity : entities) {
                    dao.createOrUpdate(entity);
                }
            }
        });
    }

    /**
     * Empty by default; queued on executor after every operation, failed ones included.
     */
    protected void onFinished(Class<? extends DbEntity> type, boolean write, boolean async) {
    }

    public <T extends DbEntity> void saveAsync(final T entity) {
        runAsync(classOf(entity), new ConsumerFunction<Dao<T, Long>, SQLException>() {
            @Override
            public void accept(Dao<T, Long> dao) throws SQLException {
                dao.createOrUpdate(entity);
            }
        });
    }

    /**
     * Returns null if the save fails.
     */
    public <T extends DbEntity> Dao.CreateOrUpdateStatus createOrUpdateSync(final T entity) {
        return executeWrite(classOf(entity), new ThrowingFunction<Dao.CreateOrUpdateStatus, Dao<T, Long>, SQLException>() {
            public Dao.CreateOrUpdateStatus apply(Dao<T, Long> dao) throws SQLException {
                return dao.createOrUpdate(entity);
            }
        });
    }

    /**
     * lookupDao finds only DAOs already created, as initialize does; a missing one becomes an
     * SQLException, which runWithDao logs.
     */
    protected <T extends DbEntity> Dao<T, Long> getDao(Class<T> clazz) throws SQLException {
        Dao<T, Long> accessor = DaoManager.lookupDao(connectionSource, clazz);
        if (accessor == null) {
            throw new SQLException("could not find DAO for class: " + clazz.getName());
        }
        return accessor;
    }

    /**
     * deleteCascade looks up each DAO by runtime class, so the dao passed in is not needed; with a
     * service, the cascade runs there.
     */
    public <T extends DbEntity> void deleteAsync(final T entity) {
        runAsync(classOf(entity), new ConsumerFunction<Dao<T, Long>, SQLException>() {
            @Override
            public void accept(Dao<T, Long> dao) throws SQLException {
                deleteCascade(entity);
            }
        });
    }

    /**
     * Same cascade on the caller's thread; it returns only after the children and the entity are
     * deleted or the failure is logged.
     */
    public <T extends DbEntity> void deleteSync(final T entity) {
        executeWrite(classOf(entity), new ThrowingFunction<Void, Dao<T, Long>, SQLException>() {
            public Void apply(Dao<T, Long> dao) throws SQLException {
                deleteCascade(entity);
                return null;
            }
        });
    }
}
