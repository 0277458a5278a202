/*
 * Lets a child entity receive its parent before being saved.
 */
package net.brineza.util.dao;

public interface ForeignFieldContainer<T> {
    void updateForeignFields(T foreign);
}
