/*
 * STAND-IN for an Oracle database server, for tests and tries only; no Oracle server can be had
 * here. A JDBC Driver for URLs "jdbc:oracle-standin:<rest>" that hands each connection to the
 * driver of "jdbc:<rest>" (PostgreSQL), so that PostgreSQL does the real work: a PL/pgSQL function
 * returning a refcursor, called as "{? = call fn(...)}", stands for the Oracle function. Only what
 * OracleSpRetriever's calls need changes on the way: an out parameter registered as
 * oracle.jdbc.OracleTypes.CURSOR is registered as java.sql.Types.REF_CURSOR, and the connection
 * runs with auto-commit off so that the cursor lives until it is read.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStandInDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle-standin:";

    static {
        try {
            // DBRetriever only loads the class that SOURCE_SQL_DRIVER names.
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
        connection.setAutoCommit(false);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    Object result = invoke(connection, method, args);
                    if (method.getName().equals("prepareCall")) {
                        return callableStatement((CallableStatement) result);
                    }
                    return result;
                });
    }

    private static CallableStatement callableStatement(CallableStatement statement) {
        return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(),
                new Class<?>[] { CallableStatement.class }, (proxy, method, args) -> {
                    if (method.getName().equals("registerOutParameter") && args.length == 2
                            && args[1].equals(oracle.jdbc.OracleTypes.CURSOR)) {
                        args[1] = Types.REF_CURSOR;
                    }
                    return invoke(statement, method, args);
                });
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
