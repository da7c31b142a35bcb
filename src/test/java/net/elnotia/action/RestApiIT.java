/*
 * Integration tests of the REST API over HTTP. Each Http object keeps the status of its last call
 * and a session cookie that its later calls reuse. signIn posts a password equal to the login to
 * /rest/auth/<login>/ and requires a 200. The tests cover 401 for failed sign-ins and refused
 * calls, the cards and purses listed for each operation, the balance changes that recharge and
 * debit requests cause, and the error codes in the body of 400 answers. The recharge, debit and
 * block calls change server state.
 */
package net.elnotia.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Http;

/**
 * The REST API over HTTP against the webapp as Jetty runs it: sign-in, cards, purses and the
 * recharge, debit and block requests.
 */
public class RestApiIT {

    private Http signIn(String login) throws Exception {
        Http http = new Http();
        String body = http.post("/rest/auth/" + login + "/", "password=" + login);
        assertEquals(body, 200, http.status);
        return http;
    }

    @Test
    public void signInAnswersTheUserOr401() throws Exception {
        Http http = new Http();
        http.post("/rest/auth/demo/", "password=wrong");
        assertEquals(401, http.status);
        // Keeps the cookie from the failed attempt, which the check below reuses after the
        // successful sign-in.
        String before = http.cookie;
        String body = http.post("/rest/auth/demo/", "password=demo");
        assertEquals(200, http.status);
        assertTrue(body, body.contains("\"clientId\":\"1\"") && body.contains("\"login\":\"demo\""));
        // the sign-in gets a new session: the id the client came with is not signed in
        Http fixed = new Http();
        fixed.cookie = before;
        fixed.get("/rest/cards/RECHARGE");
        assertEquals(401, fixed.status);
        // The "pending" and "nobody" logins are both refused with 401.
        http.post("/rest/auth/pending/", "password=pending");
        assertEquals(401, http.status);
        http.post("/rest/auth/nobody/", "password=nobody");
        assertEquals(401, http.status);
    }

    @Test
    public void cardsForEachOperation() throws Exception {
        Http anonymous = new Http();
        anonymous.get("/rest/cards/RECHARGE");
        assertEquals(401, anonymous.status);

        Http http = signIn("demo");
        String recharge = http.get("/rest/cards/RECHARGE");
        assertEquals(200, http.status);
        // For RECHARGE the demo client's list has card ...01 and lacks ...03, ...04 and
        // 7100000000000001. The BLOCK_CARD list does include ...03.
        assertTrue(recharge, recharge.contains("7000000000000001") && !recharge.contains("7000000000000003")
                && !recharge.contains("7000000000000004") && !recharge.contains("7100000000000001"));
        String block = http.get("/rest/cards/BLOCK_CARD");
        assertTrue(block, block.contains("7000000000000003") && !block.contains("7000000000000004"));

        Http holder = signIn("holder");
        String own = holder.get("/rest/cards/BLOCK_CARD");
        // The holder login sees card ...01 but not ...02, and it gets 401 for the DEBIT list.
        assertTrue(own, own.contains("7000000000000001") && !own.contains("7000000000000002"));
        holder.get("/rest/cards/DEBIT");
        assertEquals(401, holder.status);
    }

    @Test
    public void pursesForRechargeAndDebit() throws Exception {
        Http http = signIn("demo");
        String accounts = http.get("/rest/purses/RECHARGE/7000000000000001");
        assertEquals(200, http.status);
        // The RECHARGE purses answer balances of 100000.0 and 2000.0; the DEBIT purses answer
        // 120.5.
        assertTrue(accounts, accounts.contains("\"balance\":100000.0") && accounts.contains("\"balance\":2000.0"));
        String purses = http.get("/rest/purses/DEBIT/7000000000000001");
        assertTrue(purses, purses.contains("\"balance\":120.5"));
    }

    /** The balance of the first service 1 entry in a purse list. */
    private double moneyBalance(Http http, String path) throws Exception {
        // There are two alternatives because "serviceID" may come before or after "balance"; [^}]*
        // keeps both within one JSON object, and E admits exponent notation.
        Matcher m = Pattern.compile("\\{[^}]*\"serviceID\":\"1\"[^}]*\"balance\":([-0-9.E]+)|\\{[^}]*\"balance\":([-0-9.E]+)[^}]*\"serviceID\":\"1\"")
                .matcher(http.get(path));
        assertTrue(m.find());
        // Only the group of the alternative that matched is set, so the other one is null.
        return Double.parseDouble(m.group(1) != null ? m.group(1) : m.group(2));
    }

    @Test
    public void rechargeAndDebitRequests() throws Exception {
        Http http = signIn("demo");
        double account = moneyBalance(http, "/rest/purses/RECHARGE/7000000000000002");
        // The body is the new request id, which must be positive. The account balance for the card
        // must then be 150.25 lower, within 0.001.
        String id = http.post("/rest/RECHARGE/7000000000000002/1/150.25", null);
        assertEquals(200, http.status);
        assertTrue(id, Integer.parseInt(id.trim()) > 0);
        assertEquals(account - 150.25, moneyBalance(http, "/rest/purses/RECHARGE/7000000000000002"), 0.001);

        double purse = moneyBalance(http, "/rest/purses/DEBIT/7000000000000002");
        // A debit of 100 lowers the card's service-1 purse balance by 100.
        http.post("/rest/DEBIT/7000000000000002/1/100", null);
        assertEquals(200, http.status);
        assertEquals(purse - 100, moneyBalance(http, "/rest/purses/DEBIT/7000000000000002"), 0.001);

        // A zero value answers 400 with 105 in the body, and 1.005 answers 106; these are the
        // codes TaskRulesTest expects from validate for the same cases.
        String zero = http.post("/rest/RECHARGE/7000000000000002/1/0", null);
        assertEquals(400, http.status);
        assertTrue(zero, zero.contains("105"));
        String decimals = http.post("/rest/DEBIT/7000000000000002/1/1.005", null);
        assertEquals(400, http.status);
        assertTrue(decimals, decimals.contains("106"));
    }

    @Test
    public void blockCardRequest() throws Exception {
        Http http = signIn("demo");
        String id = http.post("/rest/BLOCK_CARD/7000000000000003/EMPTY_COMMENT", null);
        assertEquals(200, http.status);
        assertTrue(id, Integer.parseInt(id.trim()) > 0);
        // A second block request for card ...03 answers 400 with 111.
        String again = http.post("/rest/BLOCK_CARD/7000000000000003/lost", null);
        assertEquals(400, http.status);
        assertTrue(again, again.contains("111"));
        // %27 encodes an apostrophe. The refusal carries 115 and not 111, so the comment check
        // fails here, not the duplicate check.
        String quote = http.post("/rest/BLOCK_CARD/7000000000000005/it%27s", null);
        assertEquals(400, http.status);
        assertFalse(quote, quote.contains("111"));
        assertTrue(quote, quote.contains("115"));
    }
}
