// Stand-in for com.jalratro.econnect.db.DatabasePool, written for this project from its callers; not the original library.
package com.jalratro.econnect.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Connections to one JDBC data source, kept for reuse. Pools are shared by every
 * {@code DatabasePool} object naming the same source (URL, user).
 */
public class DatabasePool {

    private static final Map<String, Deque<Connection>> IDLE = new HashMap<String, Deque<Connection>>();

    /** Connections handed out and not yet given back, per source. */
    private static final Map<String, Integer> BORROWED = new HashMap<String, Integer>();

    private static final int MAX_IDLE = 8;

    private final String url;
    private final String user;
    private final String password;
    private final String key;

    /**
     * A pool for a JDBC URL (user and password may be part of the URL, as H2 allows), or for a
     * data source named by a file {@code <name>.ds} (properties url, user, password) found in the
     * launch directory or on the class path.
     */
    public DatabasePool(String url) {
        this(dataSource(url));
    }

    private DatabasePool(String[] source) {
        this(source[0], source[1], source[2]);
    }

    private static String[] dataSource(String name) {
        if (name == null || name.trim().startsWith("jdbc:")) {
            return new String[] { name, null, null };
        }

        Properties p;

        try {
            p = com.jalratro.econnect.util.ResourceLocater.loadProperties(name.trim() + ".ds");
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Data source " + name + " cannot be read: " + e.getMessage());
        }
        if (p == null) {
            throw new IllegalArgumentException("Data source " + name + " not found.");
        }

        if (p.getProperty("url", "").trim().length() == 0) {
            throw new IllegalArgumentException("Data source " + name + " has no url.");
        }

        return new String[] { p.getProperty("url"), p.getProperty("user"), p.getProperty("password") };
    }

    public DatabasePool(String url, String user, String password) {
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("No data source given.");
        }

        this.url = url.trim();
        this.user = user;
        this.password = password;
        this.key = this.url + "\u0000" + (user == null ? "" : user);
    }

    /**
     * A connection in auto-commit mode; closing it gives it back to the pool.
     */
    public Connection getConnection() throws SQLException {
        Database d = borrow();

        d.getTarget().setAutoCommit(true);
        return d;
    }

    /**
     * A connection for a transaction: auto-commit off, {@code close()} ignored until
     * {@link Database#finishTransaction(boolean)} ends it.
     */
    public Database getTransactionConnection() throws SQLException {
        Database d = borrow();

        try {
            d.getTarget().setAutoCommit(false);
        } catch (SQLException e) {
            d.close();
            throw e;
        }
        d.setInTransaction(true);
        return d;
    }

    /** A pooled connection wrapped as a {@link Database}. */
    Database borrow() throws SQLException {
        Connection c = null;

        synchronized (IDLE) {
            Deque<Connection> idle = IDLE.get(key);

            while (idle != null && !idle.isEmpty()) {
                Connection candidate = idle.pop();

                try {
                    if (!candidate.isClosed() && candidate.isValid(2)) {
                        c = candidate;
                        break;
                    }
                } catch (SQLException e) {
                    // dropped
                }
            }
        }

        if (c == null) {
            Properties info = new Properties();

            if (user != null) {
                info.setProperty("user", user);
            }
            if (password != null) {
                info.setProperty("password", password);
            }
            c = DriverManager.getConnection(url, info);
        }

        synchronized (IDLE) {
            BORROWED.merge(key, 1, Integer::sum);
        }
        return new Database(c, this);
    }

    /** Takes a physical connection back; it is closed when enough are idle already. */
    void release(Connection c) {
        synchronized (IDLE) {
            BORROWED.merge(key, -1, Integer::sum);
        }
        try {
            if (c.isClosed()) {
                return;
            }
            if (!c.getAutoCommit()) {
                c.rollback();
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            try {
                c.close();
            } catch (SQLException e2) {
                // ignored
            }
            return;
        }

        synchronized (IDLE) {
            Deque<Connection> idle = IDLE.get(key);

            if (idle == null) {
                idle = new ArrayDeque<Connection>();
                IDLE.put(key, idle);
            }
            if (idle.size() < MAX_IDLE) {
                idle.push(c);
                return;
            }
        }

        try {
            c.close();
        } catch (SQLException e) {
            // ignored
        }
    }

    /** Closes the idle connections of this source; returns how many were closed. */
    public int clear() {
        Deque<Connection> idle;

        synchronized (IDLE) {
            idle = IDLE.remove(key);
        }

        int n = 0;

        if (idle != null) {
            for (Connection c : idle) {
                try {
                    c.close();
                    n++;
                } catch (SQLException e) {
                    // ignored
                }
            }
        }

        return n;
    }

    /** Number of connections of this source handed out and not given back yet. */
    public int getActiveCount() {
        synchronized (IDLE) {
            return BORROWED.getOrDefault(key, 0);
        }
    }

    /** Number of idle connections kept for this source. */
    public int getIdleCount() {
        synchronized (IDLE) {
            Deque<Connection> idle = IDLE.get(key);

            return idle == null ? 0 : idle.size();
        }
    }
}
