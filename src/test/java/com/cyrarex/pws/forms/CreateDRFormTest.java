/*
 * Tests CreateDRForm with the drtest client, and provides the check helper that FeedbackFormTest
 * reuses. check declares a String property for each name, with the matching value as its default,
 * so the new form already holds those values. It then validates the form against a request
 * carrying the drtest user as principal and the given parameters, and flattens the errors into
 * "property: text" entries in the order of ActionErrors.properties(). submit adds a "submit"
 * parameter to each call, while a call with only "sendAll" expects no validation at all.
 */
package com.cyrarex.pws.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyrarex.pws.PWSUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.Fakes;

/**
 * CreateDRForm's checks of a recharge/debit request, for the drtest client (cost decimals 2,
 * amount decimals 3; account 10 000 of service 1; card ...01 with electronic purses 1 (money,
 * 1 000) and 2, card ...02 with an electronic purse 1 and a limit purse 3).
 */
public class CreateDRFormTest {

    private static final String C1 = "7400000000000001", C2 = "7400000000000002";
    /**
     * Package-visible, so that FeedbackFormTest's signIn and check calls use this same user.
     */
    static PWSUser user;

    @BeforeClass
    public static void signIn() throws Exception {
        user = new PWSUser(net.elnotia.logic.PWSUser.authUser("drtest", "drtest", "pws", "127.0.0.1"));
    }

    /** The errors as "property: text; ...", "" without errors, null when not validated. */
    static String check(Class<?> type, String[] names, Map<String, String> params, String... values) throws Exception {
        FormBeanConfig config = new FormBeanConfig();
        config.setName("form");
        config.setType(type.getName());
        for (int i = 0; i < names.length; i++) {
            // values must hold at least as many entries as names; values[i] becomes the default of
            // names[i].
            config.addFormPropertyConfig(new FormPropertyConfig(names[i], "java.lang.String", values[i]));
        }
        ActionForm form = (ActionForm) DynaActionFormClass.createDynaActionFormClass(config).newInstance();
        HttpServletRequest req = Fakes.fake(HttpServletRequest.class, "getUserPrincipal", user,
                "getParameter", Fakes.byFirstArg(params));
        ActionErrors errors = form.validate(null, req);
        // A null result stays null, so callers can tell "not validated" apart from "" with no
        // errors.
        if (errors == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Iterator<?> props = errors.properties(); props.hasNext(); ) {
            String prop = (String) props.next();
            for (Iterator<?> it = errors.get(prop); it.hasNext(); ) {
                // "; " goes only between entries, so a single error has no trailing separator,
                // unlike the coupon test's joining.
                text.append(text.length() == 0 ? "" : "; ").append(prop).append(": ")
                        .append(((ActionMessage) it.next()).getValues()[0]);
            }
        }
        return text.toString();
    }

    private static String check(Map<String, String> params, String... values) throws Exception {
        // The values are given in this property order: changeType, cardId, serviceId, isCurr,
        // valueDR.
        return check(CreateDRForm.class, new String[]{"changeType", "cardId", "serviceId", "isCurr", "valueDR"},
                params, values);
    }

    private static String submit(String... values) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("submit", "1");
        return check(params, values);
    }

    @Test
    public void cardAndPurseMustBeAnElectronicPurseOfAListedCard() throws Exception {
        Map<String, String> sendAll = new HashMap<String, String>();
        sendAll.put("sendAll", "1");
        // With "sendAll" and no "submit", validation returns null even though cardId is empty and
        // serviceId is "-1000".
        assertNull(check(sendAll, "1", "", "-1000", "", ""));
        assertEquals("cardId: Обязательное поле", submit("1", "", "1", "1", "10"));
        // A well-formed number that is not one of the client's cards is reported under "result",
        // not under cardId.
        assertEquals("result: Неверный номер карты", submit("1", "7000000000000001", "1", "1", "10"));
        // serviceId "-1000" counts as missing, like an empty cardId.
        assertEquals("serviceId: Обязательное поле", submit("1", C1, "-1000", "1", "10"));
        // Card ...01 has no purse 3. Card ...02 has a purse 3, but it is not electronic, and that
        // is a separate message.
        assertEquals("serviceId: Заданный кошелек на карте отсутствует", submit("1", C1, "3", "0", "10"));
        assertEquals("serviceId: Заданный кошелек на карте не является электронным", submit("1", C2, "3", "0", "10"));
        assertEquals("", submit("1", C2, "1", "1", "10"));
    }

    @Test
    public void valueMustBeAPositiveNumberWithThePurseDecimals() throws Exception {
        assertEquals("valueDR: Обязательное поле", submit("1", C1, "1", "1", ""));
        // "1 000" with a space is refused. 10.005 has one decimal too many for purse 1 with isCurr
        // "1".
        assertEquals("valueDR: Неверное значение ОИ: 1 000", submit("1", C1, "1", "1", "1 000"));
        assertEquals("valueDR: Неверное значение ОИ: 10.005", submit("1", C1, "1", "1", "10.005"));
        // On purse 2 with isCurr "0", "10,005" is accepted while 1.0005 is refused; 0 is refused
        // as a value.
        assertEquals("", submit("1", C1, "2", "0", "10,005"));
        assertEquals("valueDR: Неверное значение ОИ: 1.0005", submit("1", C1, "2", "0", "1.0005"));
        assertEquals("valueDR: Неверное значение ОИ: 0", submit("1", C1, "1", "1", "0"));
    }

    @Test
    public void rechargeIsLimitedAndBothNeedEnoughMoney() throws Exception {
        // The currency purse caps at 2 000 000 and the service purse at 20 000 000, and one unit
        // over either cap fails under serviceId.
        assertEquals("serviceId: ОП валютного кошелька не может превышать 2 000 000", submit("1", C1, "1", "1", "2000000.01"));
        assertEquals("serviceId: ОП кошелька услуги не может превышать 20 000 000", submit("1", C1, "2", "0", "20000001"));
        // With changeType "1" the account of 10 000 is checked, and exactly 10000 passes. With "2"
        // the purse's 1 000 is checked instead, and exactly 1000 passes.
        assertEquals("valueDR: Недостаточно средств на счете", submit("1", C1, "1", "1", "10000.01"));
        assertEquals("", submit("1", C1, "1", "1", "10000"));
        assertEquals("valueDR: Недостаточно средств на кошельке", submit("2", C1, "1", "1", "1000.01"));
        assertEquals("", submit("2", C1, "1", "1", "1000"));
    }
}
