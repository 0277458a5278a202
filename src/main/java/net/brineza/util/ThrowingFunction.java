package net.brineza.util;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import net.brineza.util.dao.entity.DbEntity;

public interface ThrowingFunction<R, T, E extends Throwable> {

    /**
     * Invoke the method.
     * @param t the parameter.
     * @return the return object.
     * @throws E the declared exception the method throws.
     */
    R apply(T t) throws E;


    /**
     * Lets a ConsumerFunction over a Dao run where a function returning Void is expected.
     * SQLException from the consumer passes through unchanged.
     */
    public static class DaoConsumerAdapter<T extends DbEntity> implements ThrowingFunction<Void, Dao<T, Long>, SQLException> {
        private final ConsumerFunction<Dao<T, Long>, SQLException> consumer;

        public DaoConsumerAdapter(ConsumerFunction<Dao<T, Long>, SQLException> consumer) {
            this.consumer = consumer;
        }

        @Override
        public Void apply(final Dao<T, Long> t) throws SQLException {
            consumer.invoke(t);
            // The consumer has no result, so this is always null.
            return null;
        }
    }
}
