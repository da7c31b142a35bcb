package testutil;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import stubs.db.PwsDataSource;

/**
 * Test JNDI: java:comp/env/jdbc/pws is the database stand-in, as jetty-env.xml binds it for the
 * webapp. Set as java.naming.factory.initial for the rule tests (see pom.xml).
 */
public class JndiContextFactory implements InitialContextFactory {

    private static final PwsDataSource DATA_SOURCE = new PwsDataSource();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Context.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("lookup") && "java:comp/env/jdbc/pws".equals(String.valueOf(args[0]))) {
                        return DATA_SOURCE;
                    }
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    throw new NameNotFoundException(method.getName() + " " + (args == null ? "" : args[0]));
                });
    }
}
