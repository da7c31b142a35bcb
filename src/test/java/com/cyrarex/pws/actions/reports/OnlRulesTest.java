/*
 * Runs the two limit actions directly, without a server, by handing them fake session, request and
 * response objects whose getters answer from maps, then reads the body they write or the error
 * code they send. HTML checks pick a table row by its label and compare formatted cells. JSON
 * checks parse the body into a map. The last test calls the client limit query directly on an
 * authenticated user.
 */
package com.cyrarex.pws.actions.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.OnlLimitClient;
import com.utils.common5.filters.UserPrincipalFilter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import testutil.Fakes;

/**
 * The rules behind a card's limits fragment, the limit-change request JSON and the client's
 * limits, against the database stand-in's demo limits.
 */
public class OnlRulesTest {

    /**
     * The fragment puts each cell value on its own line between the td tags, using the platform
     * line separator, which cell() rebuilds.
     */
    private static final String NL = System.lineSeparator(), C1 = "7000000000000001", C2 = "7000000000000002";

    private static PWSUser user(String login) throws Exception {
        // Wraps the user returned by the logic layer's authUser, passing the login for both of the
        // first two arguments.
        return new PWSUser(net.elnotia.logic.PWSUser.authUser(login, login, "pws", "127.0.0.1"));
    }

    /** The body the action writes for a GET with these parameters ("k", "v", ...). */
    private static String run(Action action, PWSUser user, final int[] error, String... params) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // The session answers only the user attribute key, so passing a null user makes the action
        // find no user.
        HttpSession session = Fakes.fake(HttpSession.class, "getAttribute",
                Fakes.byFirstArg(Collections.singletonMap(UserPrincipalFilter.USER_ATTRIBUTE, user)));
        // getMethod reports GET, and getParameter reads the params map by name, so a missing
        // parameter comes back as null.
        HttpServletRequest req = Fakes.fake(HttpServletRequest.class, "getParameter", Fakes.byFirstArg(map),
                "getSession", session, "getMethod", "GET");
        StringWriter body = new StringWriter();
        HttpServletResponse res = Fakes.fake(HttpServletResponse.class, "getWriter", new PrintWriter(body),
                "sendError", (java.util.function.Function<Object[], Object>) args -> error[0] = (Integer) args[0]);
        // The action must return a null forward and write the response itself; mapping and form
        // are passed as null.
        assertNull(action.execute(null, null, req, res));
        return body.toString();
    }

    /**
     * Returns the first "<tr>"-separated piece containing the label, or fails with the whole HTML
     * so the mismatch is visible.
     */
    private static String row(String html, String label) {
        for (String row : html.split("<tr>")) {
            if (row.contains(label)) {
                return row;
            }
        }
        throw new AssertionError(label + " not in " + html);
    }

    private static String cell(String value) {
        return "<td>" + NL + value + NL + "</td>";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> json(PWSUser user, String... params) throws Exception {
        // The JSON body is read as a flat map of strings; an empty or non-JSON body makes
        // readValue throw.
        return new ObjectMapper().readValue(run(new OnlRequestAction(), user, new int[1], params), Map.class);
    }

    @Test
    public void limitsFragmentShowsUnlimitedAndFormatsServiceRows() throws Exception {
        PWSUser demo = user("demo");
        // Both formats come from the user's own patterns, so the expected cells follow whatever
        // patterns demo has.
        DecimalFormat cost = new DecimalFormat(demo.getCostNumberPattern());
        DecimalFormat amount = new DecimalFormat(demo.getAmountNumberPattern());
        String html = run(new OnlCardLimitsAction(), demo, new int[1], "cardnum", C1);
        assertEquals(html, 3, html.split("<table").length);
        String monthly = row(html, "Месячный");
        // Three pieces mean "Неограничено" occurs twice in the monthly row, and the formatted
        // 31000 must be absent while the count cells 200 and 40 stay.
        assertEquals(monthly, 3, monthly.split("Неограничено").length);
        assertFalse(monthly, monthly.contains(cost.format(31000)));
        assertTrue(monthly, monthly.contains(cell("200")) && monthly.contains(cell("40")));
        assertTrue(row(html, "Суточный").contains(cell(cost.format(1250.5))));
        String money = row(html, "Деньги (руб.)"), fuel = row(html, "АИ-95 (л)");
        // The money row's values are formatted with the cost pattern, while the fuel row on the
        // next check uses the amount pattern.
        assertTrue(money, money.contains(cell("И")) && money.contains(cell(cost.format(3000.5)))
                && money.contains(cell(cost.format(700.25))));
        assertTrue(fuel, fuel.contains(cell("О")) && fuel.contains(cell(amount.format(150.25)))
                && fuel.contains(cell(amount.format(40.5))));

        html = run(new OnlCardLimitsAction(), demo, new int[1], "cardnum", C2);
        // The second card yields a single table and no unlimited text.
        assertEquals(html, 2, html.split("<table").length);
        assertFalse(html, html.contains("Неограничено"));

        int[] error = new int[1];
        // With no user in the session, the action writes nothing and sends 500 through sendError,
        // which lands in error[0].
        assertEquals("", run(new OnlCardLimitsAction(), null, error, "cardnum", C1));
        assertEquals(500, error[0]);
    }

    @Test
    public void requestJsonByTypeAndLimit() throws Exception {
        PWSUser demo = user("demo");
        // An unknown typeReq writes the JSON literal null.
        assertEquals("null", run(new OnlRequestAction(), demo, new int[1], "typeReq", "other", "cardnum", C1));
        Map<String, String> services = new HashMap<String, String>();
        services.put("1", "Деньги (руб.)");
        services.put("2", "АИ-95 (л)");
        services.put("3", "ДТ (л)");
        assertEquals(services, json(demo, "typeReq", "serviceList", "cardnum", C1));

        Map<String, String> lim = json(demo, "typeReq", "limits", "typeLimit", "countLim", "cardnum", C1);
        // Joining with "/" checks four fields in one assertion; the trailing "/" shows that
        // pursesTotalList is empty, for example "10/50/200/".
        assertEquals("10/50/200/", lim.get("dailyLimit") + "/" + lim.get("weeklyLimit") + "/"
                + lim.get("monthlyLimit") + "/" + lim.get("pursesTotalList"));
        lim = json(demo, "typeReq", "limits", "typeLimit", "sumLim", "cardnum", C1);
        // The missing third number, as in "5000/20000/", is the empty monthly sum limit.
        assertEquals("5000/20000/", lim.get("dailyLimit") + "/" + lim.get("weeklyLimit") + "/" + lim.get("monthlyLimit"));

        // A non-numeric serviceId produces an empty body rather than JSON.
        assertEquals("", run(new OnlRequestAction(), demo, new int[1], "typeReq", "limits", "typeLimit", "serviceLim",
                "serviceId", "x1", "cardnum", C1));
        lim = json(demo, "typeReq", "limits", "typeLimit", "serviceLim", "serviceId", "1", "cardnum", C1);
        assertEquals("3000.5/10000/40000/", lim.get("dailyLimit") + "/" + lim.get("weeklyLimit") + "/"
                + lim.get("monthlyLimit") + "/" + lim.get("pursesTotalList"));
        lim = json(demo, "typeReq", "limits", "typeLimit", "serviceLim", "serviceId", "2", "cardnum", C1);
        // Service 2's limit lists two purse names, one of them belonging to service 3.
        assertEquals("150.25/АИ-95 (л), ДТ (л)", lim.get("dailyLimit") + "/" + lim.get("pursesTotalList"));

        // a card of another holder is not the holder user's: no request, empty limits
        assertEquals("5", json(demo, "typeReq", "limits", "typeLimit", "countLim", "cardnum", C2).get("dailyLimit"));
        assertEquals("", json(user("holder"), "typeReq", "limits", "typeLimit", "countLim", "cardnum", C2).get("dailyLimit"));
    }

    @Test
    public void clientLimitsHideTheCurrentOfAnUnsetLimit() throws Exception {
        // Demo has three client limits, each set either by sum or by count. Daily has sum 100000
        // with current 25000.5 and no count. Weekly has count 300 with current 0 and no sum.
        List<OnlLimitClient> limits = OnlLimitClient.getOnlLimitClient(user("demo"));
        assertEquals(3, limits.size());
        OnlLimitClient daily = limits.get(0), weekly = limits.get(1);
        assertEquals("Суточный", daily.getKindLimit());
        assertEquals(100000.0, daily.getSumLimit(), 0.0);
        assertEquals(25000.5, daily.getSumLimitCurrent(), 0.0);
        assertNull(daily.getCountLimit());
        assertNull(daily.getCountLimitCurrent());
        assertNull(weekly.getSumLimit());
        assertNull(weekly.getSumLimitCurrent());
        assertEquals(300.0, weekly.getCountLimit(), 0.0);
        assertEquals(0.0, weekly.getCountLimitCurrent(), 0.0);
        // A user without client limits gets an empty list, not null.
        assertTrue(OnlLimitClient.getOnlLimitClient(user("lnr")).isEmpty());
    }
}
