/*
 * Runs ReportAction directly on fake servlet objects, signed in as two accounts, and checks the
 * report that it puts on the form and in the session. run builds a GET whose parameters come from
 * name-value pairs. Session and request attributes are backed by two maps, so after each call the
 * test reads back what the action stored. The session map persists across runs within a test,
 * while request attributes are cleared on every run. periodError reads back the first perioderror
 * message key, and sum adds one numeric column across the result rows.
 */
package com.cyrarex.pws.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSTransaction;
import com.cyrarex.pws.forms.ReportTransactionsForm;
import com.utils.common5.filters.UserPrincipalFilter;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.Fakes;

/**
 * ReportAction's rules on the demo transactions: the period checks, the LNR branch, the
 * simple report, paging and the refused filters.
 */
public class ReportActionTest {

    /**
     * Built once per class in signIn; the same user objects carry state, such as the card filter,
     * from one run to the next.
     */
    private static PWSUser demo, lnr;
    /**
     * Backs the fake session for every run within one test, so values the action stores stay
     * visible to later runs and assertions; JUnit builds a new instance for each test method, so
     * tests do not share it.
     */
    private final Map<String, Object> session = new HashMap<String, Object>();
    /**
     * Request attributes are cleared at the start of each run, so errors from an earlier call
     * can't reach periodError.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    @BeforeClass
    public static void signIn() throws Exception {
        // authUser gets the login as the password, in the same way the sign-in page does.
        demo = new PWSUser(net.elnotia.logic.PWSUser.authUser("demo", "demo", "pws", "127.0.0.1"));
        lnr = new PWSUser(net.elnotia.logic.PWSUser.authUser("lnr", "lnr", "pws", "127.0.0.1"));
    }

    private static ReportTransactionsForm form(String bdate, String edate, boolean extended) {
        ReportTransactionsForm form = new ReportTransactionsForm();
        form.setBdate(bdate);
        form.setEdate(edate);
        form.setExtendedReport(extended);
        return form;
    }

    /** A GET of /report.do with these parameters (name, value, ...) for the form. */
    private ActionForward run(PWSUser user, ReportTransactionsForm form, String... params) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            values.put(params[i], params[i + 1]);
        }
        session.put(UserPrincipalFilter.USER_ATTRIBUTE, user);
        attributes.clear();
        // Each handler casts the first call argument to the attribute name and stores the second
        // argument as its value in the backing map.
        Function<Object[], Object> setSession = a -> session.put((String) a[0], a[1]);
        Function<Object[], Object> setAttribute = a -> attributes.put((String) a[0], a[1]);
        HttpSession httpSession = Fakes.fake(HttpSession.class, "getAttribute", Fakes.byFirstArg(session),
                "setAttribute", setSession);
        HttpServletRequest req = Fakes.fake(HttpServletRequest.class, "getMethod", "GET", "getSession", httpSession,
                "getParameter", Fakes.byFirstArg(values), "setAttribute", setAttribute,
                "getAttribute", Fakes.byFirstArg(attributes));
        ActionMapping mapping = new ActionMapping();
        mapping.setModuleConfig(new ModuleConfigImpl(""));
        mapping.setInput("/pages/report.jsp");
        // The response is passed as null; the result is read from the returned forward, the form
        // and the session.
        return new ReportAction().execute(mapping, form, req, null);
    }

    private String periodError(ReportTransactionsForm form) throws Exception {
        // A rejected period forwards back to the parameters page and leaves the form without
        // transactions.
        assertEquals("/reportParams.do", run(demo, form).getPath());
        assertNull(form.getTransactions());
        ActionMessages errors = (ActionMessages) attributes.get(Globals.ERROR_KEY);
        // Takes the first message under the perioderror property; the callers check only how its
        // key ends.
        return ((ActionMessage) errors.get("perioderror").next()).getKey();
    }

    private static double sum(List<Map> rows, String column) {
        double sum = 0;
        for (Map row : rows) {
            // Each value must be a Number or the cast throws, and a missing column gives a
            // NullPointerException.
            sum += ((Number) row.get(column)).doubleValue();
        }
        return sum;
    }

    @Test
    public void periodErrorsGoBackToTheParameters() throws Exception {
        // An impossible day, an out-of-range time and a start after the end each produce their own
        // message.
        assertTrue(periodError(form("31.02.2026 00:00:00", "04.12.2026 23:59:59", false))
                .endsWith("дата 31.02.2026 00:00:00 не существует."));
        assertTrue(periodError(form("01.12.2026 25:61:00", "04.12.2026 23:59:59", false))
                .endsWith("неверно указано время."));
        assertTrue(periodError(form("04.12.2026 23:59:59", "01.12.2026 00:00:00", false))
                .endsWith("начало позднее чем окончание."));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void lnrReportEndsTheLastDayAtItsLastSecondAndCountsIbsOnlyInTheRows() throws Exception {
        ReportTransactionsForm form = form("01.12.2026", "03.12.2026", false);
        assertEquals("/pages/report.jsp", run(lnr, form).getPath());
        // Dates with no time are accepted for lnr, and the end stored in the session is moved to
        // the last second of its day.
        assertEquals("03.12.2026 23:59:59", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(session.get("edate")));
        assertEquals(5, form.getTransactions().size());
        assertNull(form.getTransactions().get(4).getTypeName());
        // With no card chosen, the user's report card filter reads back as -1000 after the run.
        assertEquals("-1000", lnr.getCardsForFilterRepTrn());
        assertEquals(1505, sum((List<Map>) session.get("serviceSum"), "amount"), 1e-9);

        form = form("01.12.2026", "03.12.2026", true);
        form.setCardsForFilter("7100000000000001");
        // The extended report for one card, with transaction rows, sums and IBS transactions
        // switched on, gives a different row count and different sums than the default report.
        run(lnr, form, "showTransactions", "on", "showSum", "on", "showIBSTransactions", "on");
        assertEquals(4, form.getTransactions().size());
        assertEquals(2450, sum((List<Map>) session.get("serviceSum"), "amount"), 1e-9);
        assertEquals(1450, sum((List<Map>) session.get("cardTotal"), "amount"), 1e-9);
    }

    @Test
    public void simpleReportFixesItsOptionsAndPagesTheList() throws Exception {
        ReportTransactionsForm form = form("01.12.2026 00:00:00", "04.12.2026 23:59:59", false);
        form.setOrderReport("3");
        run(demo, form, "colorOverPetrolTank", "on", "showRfidInfo", "on");
        // For a simple report the action forces these four show flags on and the other three off,
        // whatever the request sent, and it resets the order to 1.
        assertTrue(form.getShowSum() && form.getShowCardTotal() && form.getShowCardHolder() && form.getShowTransactions());
        assertFalse(form.getColorOverPetrolTank() || form.getShowRfidInfo() || form.getShowIBSTransactions());
        assertEquals("1", form.getOrderReport());
        List<PWSTransaction> all = form.getTransactions();
        assertEquals(13, all.size());
        assertEquals("7000000000000002", all.get(12).getCardNumber());

        // A second run with numRows 5 on page 3 reuses the same list instance already on the form;
        // its 13 rows split into pages of 5, 5 and 3, so page 3 holds rows 10 to 12.
        run(demo, form, "numRows", "5", "d-8048523-p", "3");
        assertTrue(all == form.getTransactions());
        assertEquals(all.subList(10, 13), form.getTransactionsForPage());

        form = form("01.12.2026 00:00:00", "04.12.2026 23:59:59", true);
        form.setOrderReport("2");
        form.setTransactionTypeIds(new String[]{"2"});
        // An extended report limited to type 2 gives one transaction, and the sum stays off
        // because showSum was not sent.
        run(demo, form, "showTransactions", "on", "transactionTypeIds", "2");
        assertEquals(1, form.getTransactions().size());
        assertFalse(form.getShowSum());
    }

    @Test
    public void tamperedCardsOrderOrTypesAreAbnormal() throws Exception {
        ReportTransactionsForm[] forms = new ReportTransactionsForm[3];
        for (int i = 0; i < 3; i++) {
            forms[i] = form("01.12.2026 00:00:00", "04.12.2026 23:59:59", true);
        }
        // Each form carries one input outside what the action accepts: a card list with extra
        // text, order 6, and a type ID that is not a number.
        forms[0].setCardsForFilter("7000000000000001) OR (1=1");
        forms[1].setOrderReport("6");
        forms[2].setTransactionTypeIds(new String[]{"1", "1 OR 1=1"});
        for (ReportTransactionsForm form : forms) {
            try {
                run(demo, form);
                // AssertionError is not an Exception, so it passes by the catch and fails the test
                // directly if a form is accepted.
                throw new AssertionError("accepted");
            } catch (Exception e) {
                assertEquals("Abnormal activity: Transactions", e.getMessage());
            }
        }
    }
}
