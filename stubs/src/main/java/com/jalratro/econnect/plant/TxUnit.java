// Stand-in for com.jalratro.econnect.plant.TxUnit, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The transaction of the waiter call running on this thread (see {@link TxMode}).
 */
public final class TxUnit {

    private TxUnit() {
    }

    /**
     * The connection of the current transaction to the service's default data source. Its
     * {@code close()} does nothing; the transaction commits or rolls back when the call that
     * opened it ends.
     */
    public static Connection getConnection() throws SQLException {
        return getConnection(null);
    }

    /**
     * The connection of the current transaction to a data source: null or "" is the default
     * one, a JDBC URL is used as it is, another name is the service parameter
     * data_source.&lt;name&gt;.
     */
    public static Connection getConnection(String dataSource) throws SQLException {
        Plant.Transaction t = Plant.currentTransaction();

        if (t == null) {
            throw new SQLException("No transaction is open on this thread; TxUnit works inside waiter calls only.");
        }

        return t.getConnection(dataSource);
    }

    /** Makes the current transaction roll back instead of commit when it ends. */
    public static void setRollback() {
        Plant.Transaction t = Plant.currentTransaction();

        if (t != null) {
            t.rollback = true;
        }
    }
}
