/*
 * Tests PWSUser.authUser and the validate and save rules of RechargeTask, DebitTask and
 * BlockCardTask against the pws data source. validate answers a code, 200 when every check passes.
 * Each input is built to fail one chosen check, so the assertions track the order in which the
 * checks run. openSessions counts the database sessions before and after save, to show that save
 * does not leave a connection open. Some tests save requests, which later validations in the same
 * database see.
 */
package net.elnotia.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;

/**
 * The checks behind the REST requests (RechargeTask, DebitTask, BlockCardTask) and the sign-in
 * that the REST calls rest on, against the database stand-in.
 */
public class TaskRulesTest {

    /**
     * The database name passed to every authUser, validate and save call.
     */
    private static final String DB = "pws";

    private static PWSUser user(String login) throws Exception {
        return PWSUser.authUser(login, login, DB, "127.0.0.1");
    }

    private static int recharge(PWSUser user, String card, String service, String value) throws Exception {
        // Passes the user's card-holder id through, which is null for demo and "1" for holder, so
        // a task validates as that user would.
        return new RechargeTask(user.getId(), user.getClientId(), user.getCardHolderIdForSql(), card, service,
                new BigDecimal(value)).validate(user, DB);
    }

    private static int debit(PWSUser user, String card, String service, String value) throws Exception {
        return new DebitTask(user.getId(), user.getClientId(), user.getCardHolderIdForSql(), card, service,
                new BigDecimal(value)).validate(user, DB);
    }

    /** Sessions open in the database stand-in: a connection never closed stays one. */
    private static int openSessions() throws Exception {
        // try-with-resources closes this connection, so the count itself leaves no session open.
        try (Connection c = ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/pws")).getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void signInReadsTheUserAndItsAccess() throws Exception {
        PWSUser full = user("demo");
        assertTrue(full.getLoggedIn());
        assertEquals(PWSUser.State.ACTIVE_SUBSCR, full.getState());
        // Demo has no card-holder restriction; holder has CARDS_ONLY access, limited to card
        // holder "1".
        assertNull(full.getCardHolderIdForSql());
        PWSUser holder = user("holder");
        assertEquals(PWSUser.AccessType.CARDS_ONLY, holder.getAccessType());
        assertEquals("1", holder.getCardHolderIdForSql());
        // A wrong password still returns a user, but one not logged in; an unknown login returns
        // null.
        assertEquals(false, PWSUser.authUser("demo", "bad", DB, "127.0.0.1").getLoggedIn());
        assertNull(PWSUser.authUser("nobody", "x", DB, "127.0.0.1"));
    }

    @Test
    public void rechargeChecksInOrder() throws Exception {
        PWSUser demo = user("demo");
        // 103 for card ...03; 113 for card ...04 and for holder on card ...02; 104 for service 3
        // on card ...02; 105 for a zero value.
        assertEquals(103, recharge(demo, "7000000000000003", "1", "10"));
        assertEquals(113, recharge(demo, "7000000000000004", "1", "10"));
        assertEquals(113, recharge(user("holder"), "7000000000000002", "1", "10"));
        assertEquals(104, recharge(demo, "7000000000000002", "3", "10"));
        assertEquals(105, recharge(demo, "7000000000000001", "1", "0"));
        // 10.125 answers 106 on service 1 but passes on service 2, so the decimals allowed depend
        // on the service.
        assertEquals(106, recharge(demo, "7000000000000001", "1", "10.125"));
        assertEquals(200, recharge(demo, "7000000000000001", "2", "10.125"));
        // 107 for one hundredth over 2 000 000; 108 for service 3 on card ...05; 109 for 2500 on
        // service 2.
        assertEquals(107, recharge(demo, "7000000000000001", "1", "2000000.01"));
        assertEquals(108, recharge(demo, "7000000000000005", "3", "1"));
        assertEquals(109, recharge(demo, "7000000000000001", "2", "2500"));
        // exactly the limit passes the 107 check and stops at the account balance
        assertEquals(109, recharge(demo, "7000000000000001", "1", "2000000"));
    }

    @Test
    public void debitChecksTheBalanceLessPendingDebits() throws Exception {
        PWSUser demo = user("demo");
        assertEquals(103, debit(demo, "7000000000000003", "1", "10"));
        assertEquals(113, debit(demo, "7000000000000004", "1", "10"));
        assertEquals(104, debit(demo, "7000000000000002", "3", "10"));
        // A negative value answers 105, just as zero does.
        assertEquals(105, debit(demo, "7000000000000005", "2", "-1"));
        assertEquals(106, debit(demo, "7000000000000005", "2", "1.0005"));
        // 80.001 is over the available balance. After the pending debit of 30 is saved, 50 passes
        // and 50.001 fails, because 80 − 30 = 50 is left.
        assertEquals(110, debit(demo, "7000000000000005", "2", "80.001"));
        DebitTask pending = new DebitTask(demo.getId(), demo.getClientId(), null, "7000000000000005", "2", new BigDecimal("30"));
        int sessions = openSessions();
        assertTrue(pending.save(DB) > 0);
        assertEquals(sessions, openSessions());
        assertEquals(110, debit(demo, "7000000000000005", "2", "50.001"));
        assertEquals(200, debit(demo, "7000000000000005", "2", "50"));
    }

    @Test
    public void blockCardChecksAndDoubleRequest() throws Exception {
        PWSUser demo = user("demo");
        // 112 for card 7100000000000001, and also for card holder "1" asking for card ...02.
        BlockCardTask lost = new BlockCardTask(demo.getId(), demo.getClientId(), null, "7100000000000001", "", 1);
        assertEquals(112, lost.validate(demo, DB));
        assertEquals(112, new BlockCardTask(demo.getId(), demo.getClientId(), "1", "7000000000000002", "", 1).validate(demo, DB));
        String longComment = "12345678901234567890123456789012345678901";
        // 41 characters answer 114, and each of ", ', &, > and < answers 115.
        assertEquals(114, new BlockCardTask(demo.getId(), demo.getClientId(), null, "7000000000000001", longComment, 1).validate(demo, DB));
        for (String bad : new String[]{"a\"b", "it's", "a&b", "a>b", "a<b"}) {
            assertEquals(bad, 115, new BlockCardTask(demo.getId(), demo.getClientId(), null, "7000000000000001", bad, 1).validate(demo, DB));
        }
        BlockCardTask ok = new BlockCardTask(demo.getId(), demo.getClientId(), null, "7000000000000001", "lost at the station", 1);
        assertEquals(200, ok.validate(demo, DB));
        int sessions = openSessions();
        assertTrue(ok.save(DB) > 0);
        // Saving the same request again answers ERR_DBL_TASK instead of a new id.
        assertEquals(BlockCardTask.ERR_DBL_TASK, ok.save(DB));
        assertEquals(sessions, openSessions());
    }

    @Test
    public void savingWithoutTheDataSourceAnswersTheErrorId() {
        String factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        // A factory class that does not exist makes the JNDI lookup fail, so save takes its error
        // path.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "no.such.ContextFactory");
        try {
            // BlockCardTask answers ERR_ID, and DebitTask answers -1.
            assertEquals(BlockCardTask.ERR_ID, new BlockCardTask("1", "1", null, "7000000000000001", "", 1).save(DB));
            assertEquals(-1, new DebitTask("1", "1", null, "7000000000000001", "1", BigDecimal.ONE).save(DB));
        } finally {
            // Restores the factory so later tests can reach the data source again.
            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
        }
    }

    @Test
    public void accountMainPrintsTheRechargeAccountQuery() {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // Captures standard output while main runs; the finally restores it even if main throws.
        System.setOut(new java.io.PrintStream(printed));
        try {
            Account.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed query selects from the account table with the %schemaDB% placeholder left
        // unreplaced, and it ends with the service bind parameter.
        assertTrue(printed.toString(), printed.toString().contains("FROM   %schemaDB%.account acc")
                && printed.toString().trim().endsWith("AND    s.service_id_web = ?"));
    }
}
