/*
 * Lets an entity expose child collections that are saved and deleted together with it.
 */
package net.brineza.util.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;

import net.brineza.util.dao.entity.DbEntity;

public interface ForeignCollectionHolder {
    @JsonIgnore Collection<? extends Collection<? extends DbEntity>> getForeignCollections();
}
