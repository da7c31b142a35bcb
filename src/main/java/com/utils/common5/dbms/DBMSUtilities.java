/*
 * Runs named repository queries on one JDBC connection per thread, taken from the jdbc/pws
 * DataSource on first use and reopened when it is found closed. buildList adapts a plain row
 * builder to buildListWithUser. That method and executeUpdate both get the SQL text from getSql,
 * bind the parameters, run the statement and close it. Failures are logged with the SQL and
 * parameters and rethrown as RepositoryException with the cause kept.
 */
package com.utils.common5.dbms;

import com.cyrarex.pws.PWSUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs repository queries on the calling thread's connection. Statements and result sets are
 * closed here; the connection stays open for the thread and callers never close it.
 */
public class DBMSUtilities {

    private static final String DATA_SOURCE_NAME = "java:comp/env/jdbc/pws";

    private static Log log = LogFactory.getLog(DBMSUtilities.class);

    /**
     * The connection stays set for the thread after each call, so consecutive calls on one thread
     * share it.
     */
    private static final ThreadLocal<Connection> connections = new ThreadLocal<Connection>();

    private DBMSUtilities() {
    }

    /**
     * The calling thread's connection from the jdbc/pws DataSource. A missing or closed connection
     * is replaced by a new one.
     */
    public static Connection currentConnection() throws RepositoryException {
        Connection con = connections.get();
        // A connection whose isClosed check itself throws counts as closed and is replaced.
        if (con != null && !isClosed(con)) {
            return con;
        }
        con = openConnection();
        connections.set(con);
        return con;
    }

    /**
     * Runs the query and builds one object per row.
     */
    public static <T> List<T> buildList(Query query, QueryParams params, ObjectBuilder<T> builder)
            throws RepositoryException {
        // Wraps the builder in a lambda that ignores the user, and passes a null user.
        return buildListWithUser(query, params, (rs, user) -> builder.buildObject(rs), null);
    }

    /**
     * Runs the query and builds one object per row for the given user.
     */
    public static <T> List<T> buildListWithUser(Query query, QueryParams params,
                                                ObjectBuilderWithUser<T> builder, PWSUser user)
            throws RepositoryException {
        String sql = getSql(query, params);
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            stat = currentConnection().prepareStatement(sql);
            // With null params the SQL runs with no binds and no ORDER BY.
            if (params != null) {
                params.bind(stat);
            }
            rs = stat.executeQuery();
            List<T> list = new ArrayList<T>();
            while (rs.next()) {
                list.add(builder.buildObject(rs, user));
            }
            return list;
        } catch (RepositoryException e) {
            throw e;
        } catch (Exception e) {
            throw queryError(query, sql, params, e);
        } finally {
            // Runs on success and on failure; the connection itself is left open for the thread.
            close(rs, stat);
        }
    }

    /**
     * Runs an INSERT, UPDATE, DELETE or call and returns the update count.
     */
    public static int executeUpdate(Query query, QueryParams params) throws RepositoryException {
        String sql = getSql(query, params);
        PreparedStatement stat = null;
        try {
            stat = currentConnection().prepareStatement(sql);
            if (params != null) {
                params.bind(stat);
            }
            // Returns the driver's update count, e.g. 1 when one row matched, which
            // SecurityCodeMapper uses to tell that it claimed a code.
            return stat.executeUpdate();
        } catch (SQLException e) {
            throw queryError(query, sql, params, e);
        } finally {
            close(null, stat);
        }
    }

    /**
     * The query text, with " ORDER BY <columns>" when the params carry an order.
     */
    private static String getSql(Query query, QueryParams params) {
        // Example: "SELECT code FROM t" with a QueryOrder of "c.card_number" becomes "SELECT code
        // FROM t ORDER BY c.card_number"; a null or blank column list adds nothing.
        String sql = query.getQueryText();
        if (params != null && params.getOrder() != null) {
            String columns = params.getOrder().getOrderByColumns();
            if (columns != null && !columns.trim().isEmpty()) {
                sql = sql + " ORDER BY " + columns;
            }
        }
        return sql;
    }

    private static RepositoryException queryError(Query query, String sql, QueryParams params, Exception e) {
        // The full SQL and the bound values go only to the log; the thrown message carries just
        // the query name and the driver message.
        log.error("Query " + query.getName() + " failed: " + sql + " params " + params, e);
        return new RepositoryException("Query " + query.getName() + " failed: " + e.getMessage(), e);
    }

    private static Connection openConnection() throws RepositoryException {
        InitialContext ctx = null;
        try {
            ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(DATA_SOURCE_NAME);
            return ds.getConnection();
        } catch (NamingException e) {
            throw new RepositoryException("DataSource " + DATA_SOURCE_NAME + " not found: " + e.getMessage(), e);
        } catch (SQLException e) {
            throw new RepositoryException("No connection from " + DATA_SOURCE_NAME + ": " + e.getMessage(), e);
        } finally {
            // Closing the naming context leaves the connection already obtained from the
            // DataSource open; a failure to close it is only logged.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    log.warn(e);
                }
            }
        }
    }

    private static boolean isClosed(Connection con) {
        try {
            return con.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    /**
     * Each close is tried separately, so a failing result-set close still lets the statement
     * close; either failure is only logged.
     */
    private static void close(ResultSet rs, PreparedStatement stat) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            log.warn(e);
        }
        try {
            if (stat != null) {
                stat.close();
            }
        } catch (SQLException e) {
            log.warn(e);
        }
    }
}
