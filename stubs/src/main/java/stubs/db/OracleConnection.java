package stubs.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

/**
 * Stand-in for the Oracle database used in production: the thin JDBC proxy that
 * {@link PwsDataSource} puts around every HSQLDB connection so the application's Oracle SQL runs
 * unchanged.
 * <ul>
 * <li>SQL given to {@code prepareStatement}, {@code prepareCall} and to the
 * {@code execute*}/{@code addBatch} methods of statements from {@code createStatement} goes
 * through {@link OracleSql#rewrite(String)} (Oracle {@code (+)} outer joins).</li>
 * <li>{@code prepareCall("{?=call f(args)}")}, an Oracle function returning a REF CURSOR, gives a
 * CallableStatement over {@code SELECT * FROM TABLE(f(args))} (an HSQLDB {@code RETURNS TABLE}
 * function): {@code registerOutParameter(1, ...)} is only remembered, {@code setXxx(i, ...)} binds
 * argument i-1, {@code execute()} runs the query and {@code getObject(1)} returns its ResultSet.
 * So every {@code {?=call ...}} must name a {@code RETURNS TABLE} function.</li>
 * </ul>
 * Every other call goes straight to the HSQLDB object.
 */
final class OracleConnection {

    private OracleConnection() {
    }

    static Connection wrap(Connection real) {
        return proxy(Connection.class, new ConnectionHandler(real));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] {type}, handler));
    }

    /** Calls method on target, rethrowing what the target threw. */
    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Base handler: equals/hashCode/toString on the proxy itself, the rest to the target. */
    private abstract static class Handler implements InvocationHandler {
        final Object target;

        Handler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                }
                return "OracleStandIn(" + target + ")";
            }
            return handle(method, args);
        }

        abstract Object handle(Method method, Object[] args) throws Throwable;
    }

    private static final class ConnectionHandler extends Handler {
        ConnectionHandler(Connection real) {
            super(real);
        }

        @Override
        Object handle(Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("prepareCall") && args[0] instanceof String) {
                String select = OracleSql.cursorCall((String) args[0]);
                if (select != null) {
                    return cursorCall(select, method, args);
                }
            }
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && args[0] instanceof String) {
                args[0] = OracleSql.rewrite((String) args[0]);
            }
            Object result = call(target, method, args);
            if (name.equals("createStatement")) {
                return proxy(Statement.class, new StatementHandler(result));
            }
            return result;
        }

        /** A CallableStatement over select, prepared with the extra arguments prepareCall got. */
        private CallableStatement cursorCall(String select, Method prepareCall, Object[] args) throws Throwable {
            Object[] selectArgs = args.clone();
            selectArgs[0] = select;
            Method prepare = Connection.class.getMethod("prepareStatement", prepareCall.getParameterTypes());
            PreparedStatement ps = (PreparedStatement) call(target, prepare, selectArgs);
            return proxy(CallableStatement.class, new CursorCallHandler(ps));
        }
    }

    /** Statement from createStatement: SQL passed to execute*, addBatch is rewritten. */
    private static final class StatementHandler extends Handler {
        StatementHandler(Object real) {
            super(real);
        }

        @Override
        Object handle(Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ((name.startsWith("execute") || name.equals("addBatch"))
                    && args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = OracleSql.rewrite((String) args[0]);
            }
            return call(target, method, args);
        }
    }

    /** {@code {?=call f(...)}} over a PreparedStatement {@code SELECT * FROM TABLE(f(...))}. */
    private static final class CursorCallHandler extends Handler {
        private final PreparedStatement select;
        private ResultSet cursor;

        CursorCallHandler(PreparedStatement select) {
            super(select);
            this.select = select;
        }

        @Override
        Object handle(Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int count = args == null ? 0 : args.length;
            boolean byIndex = count > 0 && args[0] instanceof Integer;
            if (name.equals("registerOutParameter")) {
                if (byIndex && (Integer) args[0] == 1) {
                    return null;    // the function result; it is the query's ResultSet
                }
                throw new SQLFeatureNotSupportedException(
                        "Oracle stand-in: only parameter 1 (the cursor) is an out parameter");
            }
            if (name.startsWith("set") && count >= 2 && byIndex) {
                int index = (Integer) args[0];
                if (index < 2) {
                    throw new SQLException("Oracle stand-in: parameter " + index
                            + " is the function result, arguments start at 2");
                }
                args[0] = index - 1;
                return call(select, method, args);
            }
            if ((name.equals("execute") || name.equals("executeQuery")) && count == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = select.executeQuery();
                return name.equals("execute") ? (Object) Boolean.TRUE : cursor;
            }
            if (name.equals("getObject") && byIndex && (Integer) args[0] == 1) {
                return cursor;
            }
            if (name.equals("close")) {
                select.close();
                return null;
            }
            if (!method.getDeclaringClass().isInstance(select)) {
                throw new SQLFeatureNotSupportedException("Oracle stand-in: " + name
                        + " is not supported on a {?=call ...} cursor statement");
            }
            return call(select, method, args);
        }
    }
}
