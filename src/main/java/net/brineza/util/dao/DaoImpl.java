/*
 * Extends ORMLite's base DAO so that saving an unsaved entity first looks for a stored row with
 * the same unique column values and, when one exists, updates that row instead of inserting a
 * duplicate. Auto-created foreign fields are matched or saved before the owning entity is written.
 * Child collections exposed through ForeignCollectionHolder are saved after it. Entities with dbId
 * 0 count as unsaved, and deletes also go through the unique-column lookup.
 */
package net.brineza.util.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.LazyForeignCollection;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brineza.util.Utils;
import net.brineza.util.dao.entity.DbEntity;

public class DaoImpl<T extends DbEntity, ID> extends BaseDaoImpl<T, ID> {
    private final Logger m_logger = Logger.getLogger("DaoImpl");

    public DaoImpl(ConnectionSource cs, DatabaseTableConfig<T> tc) throws SQLException {
        super(cs, tc);

        // The java.util.logging logger named DaoImpl is shared by every instance, so this level
        // applies to all of them and hides the info messages logged on create and update.
        m_logger.setLevel(Level.WARNING);
    }

    public DaoImpl(ConnectionSource cs, Class<T> clazz) throws SQLException {
        super(cs, clazz);

        m_logger.setLevel(Level.WARNING);
    }

    public DaoImpl(Class<T> clazz) throws SQLException {
        super(clazz);

        m_logger.setLevel(Level.WARNING);
    }

    /**
     * Runs after the parent row is saved. Each child in every non-null collection receives the
     * parent through updateForeignFields, so it can point at the parent's id, and is then saved
     * through the DAO registered for its own class. A child that is not a ForeignFieldContainer
     * throws SQLException, possibly after earlier children were saved.
     */
    private void createOrUpdateForeignCollections(T entity) throws SQLException {
        if (entity instanceof ForeignCollectionHolder) {
            ForeignCollectionHolder holder = (ForeignCollectionHolder) entity;
            for (Collection collection : holder.getForeignCollections()) {
                if (collection == null) {
                    continue;
                }

                for (Object f : collection) {
                    if (!(f instanceof ForeignFieldContainer)) {
                        throw new SQLException("a foreign collection must be of ForeignFieldContainer");
                    }
                    DbEntity foreign = (DbEntity) f;
                    ForeignFieldContainer container = (ForeignFieldContainer) foreign;
                    container.updateForeignFields(entity);
                    Dao dao = DaoManager.lookupDao(connectionSource, foreign.getClass());
                    dao.createOrUpdate(foreign);
                }
            }
        }
    }

    /**
     * Each foreign field marked for auto-creation whose object still has dbId 0 is either matched
     * to a stored row by its unique columns or saved with createOrUpdate, so the foreign reference
     * carries a real id. The match is tried only when that DAO is a DaoImpl, and forChild true
     * copies just the id.
     */
    private void createOrUpdateForeigns(T entity) throws SQLException {
        for (FieldType ft : getTableInfo().getFieldTypes()) {
            if (ft.isForeignAutoCreate()) {
                Object fk = ft.extractRawJavaFieldValue(entity);
                if (fk instanceof DbEntity) {
                    DbEntity dbEntity = (DbEntity) fk;
                    if (dbEntity.getDbId() == 0) {
                        Dao dao = DaoManager.lookupDao(connectionSource, fk.getClass());

                        if (!(dao instanceof DaoImpl) || !((DaoImpl) dao).updateToExistingUnique(dbEntity, true)) {
                            dao.createOrUpdate(dbEntity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first stored row matching every non-null unique column of entity, or null
     * without querying when none of those columns has a value.
     */
    private T findUnique(T entity) throws SQLException {
        QueryBuilder<T, ID> queryBuilder = queryBuilder();
        Where<T, ID> where = queryBuilder.where();
        boolean updated = updateUniqueWhere(entity, where);
        return updated ? where.queryForFirst() : null;
    }

    private <T> T logException(Throwable e) {
        m_logger.log(Level.SEVERE, "SQL exception in " + GenericDao.class.getSimpleName(), e);
        return null;
    }

    /**
     * Id columns are skipped so the entity keeps the id already taken from found. A lazy foreign
     * collection is copied into an ArrayList, so the entity holds a plain list instead of the
     * stored object's lazy collection.
     */
    private void updateFields(T entity, T found) throws SQLException {
        for (FieldType ft : getTableInfo().getFieldTypes()) {
            if (ft.isId() || ft.isGeneratedId()) {
                continue;
            }
            Object value = ft.extractRawJavaFieldValue(entity);
            Object foundValue = ft.extractRawJavaFieldValue(found);
            if (Utils.isEmptyValue(value)) {
                if (foundValue instanceof LazyForeignCollection) {
                    foundValue = new ArrayList<>((Collection) foundValue);
                }
                // fill fields the entity leaves empty with the stored values
                ft.assignField(entity, foundValue, false, getObjectCache());
            }
        }
    }

    /**
     * Returns true when an unsaved entity matches a stored row by unique columns; its id is then
     * set from that row and, unless forChild, its empty fields are filled from it. Foreign objects
     * are resolved first so they have ids before serving as values in the unique lookup. An entity
     * that already has an id returns false at once.
     */
    private boolean updateToExistingUnique(T entity, boolean forChild) throws SQLException {
        if (entity.getDbId() != 0) {
            return false;
        }

        createOrUpdateForeigns(entity);

        T found = findUnique(entity);
        if (found != null) {
            entity.setDbId(found.getDbId());
            if (!forChild) {
                updateFields(entity, found);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds an eq clause for each unique or unique-combo column with a non-null value and joins
     * them with AND. For example, with name="a", code=7 and a null third unique column, count is 2
     * and the where becomes name = 'a' AND code = 7. Returning false when count is 0 keeps callers
     * from running a query without conditions.
     */
    private boolean updateUniqueWhere(T entity, Where<T, ID> where) throws SQLException {
        int count = 0;
        for (FieldType ft : getTableInfo().getFieldTypes()) {
            if (ft.isUnique() || ft.isUniqueCombo()) {
                Object value = ft.extractRawJavaFieldValue(entity);
                if (value != null) {
                    where.eq(ft.getColumnName(), value);
                    ++count;
                }
            }
        }

        if (count > 1) {
            where.and(count);
        }

        return count > 0;
    }

    @Override
    public int create(T data) throws SQLException {
        int count;
        // A match on unique columns turns the insert into an update of the existing row, which
        // also saves its foreign objects; otherwise the row is inserted.
        if (updateToExistingUnique(data, false)) {
            count = update(data);
        } else {
            m_logger.info("creating: " + data.getClass().getSimpleName());
            count = super.create(data);
        }

        return count;
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(T data) throws SQLException {
        CreateOrUpdateStatus status = super.createOrUpdate(data);
        createOrUpdateForeignCollections(data);
        return status;
    }

    @Override
    public int delete(T entity) throws SQLException {
        // Deleting the stored row found by unique columns uses that row's id, so an entity whose
        // id was never set can still be deleted; without a match, the entity's own id decides.
        T found = findUnique(entity);

        if (found != null) {
            return super.delete(found);
        } else {
            return super.delete(entity);
        }
    }

    @Override
    public int update(T entity) throws SQLException {
        m_logger.info("updating: " + entity.getClass().getSimpleName());

        // Foreign objects are saved or matched first so the update writes their ids.
        createOrUpdateForeigns(entity);
        return super.update(entity);
    }
}
