/*
 * Tests CreateCouponsForm.validate for the demo client. validate starts from the VALID pairs,
 * applies the caller's changes, populates a freshly reset form through BeanUtils, and returns the
 * text of every error message joined with "; ". The session answers "couponService" with a
 * CouponService built for the signed-in user, and the request carries oper=create. limits rewrites
 * every row of pws.pws_vc_limit, and checksLimitsThenAccount also adds a coupon request to an
 * order, so these tests change database state that later validations see.
 */
package com.cyrarex.pws.forms;

import static org.junit.Assert.assertEquals;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.coupon.CouponService;
import com.utils.common5.dbms.DBMSUtilities;

import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.Fakes;

/**
 * CreateCouponsForm's checks with client 1's settings (VC_MAX_* 200, 60, 5, 50).
 */
public class CreateCouponsFormTest {

    /**
     * A request that passes every check. Pairs are split on spaces and then on "=", so a value may
     * contain neither.
     */
    private static final String VALID = "productId=2 typeLimitId=unitType fixPriceEnable=true termPriceEnable=true"
            + " nominal=10 declaredAmount=2 lifeTime=10 nameHolder=H sendToEmail=true emailHolder=h@demo.test";
    private static PWSUser user;
    private static CouponService service;

    @BeforeClass
    public static void signIn() throws Exception {
        user = new PWSUser(net.elnotia.logic.PWSUser.authUser("demo", "demo", "pws", "127.0.0.1"));
        service = new CouponService(user);
    }

    /** "message; ..." for a valid request changed by the "name=value" pairs. */
    private static String validate(String... changes) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        // Changes come after VALID, and a later put replaces an earlier one. For example,
        // "nominal=201" overrides nominal=10. trim drops the trailing space left when there are no
        // changes.
        for (String pair : (VALID + " " + String.join(" ", changes)).trim().split(" ")) {
            values.put(pair.split("=")[0], pair.split("=")[1]);
        }
        CreateCouponsForm form = new CreateCouponsForm();
        // Runs reset before populating, the same order Struts uses before it copies request values
        // into a form.
        form.reset(null, null);
        BeanUtils.populate(form, values);
        HttpSession session = Fakes.fake(HttpSession.class, "getAttribute",
                Fakes.byFirstArg(Collections.singletonMap("couponService", service)));
        ActionErrors errors = form.validate(null, Fakes.fake(HttpServletRequest.class, "getParameter",
                Fakes.byFirstArg(Collections.singletonMap("oper", "create")), "getUserPrincipal", user, "getSession", session));
        StringBuilder text = new StringBuilder();
        // errors.get() walks the messages of all properties; getValues()[0] is the first
        // replacement value, which carries the text here.
        for (Iterator<?> it = errors.get(); it.hasNext(); ) {
            text.append(((ActionMessage) it.next()).getValues()[0]).append("; ");
        }
        return text.toString();
    }

    private static void limits(String set) throws Exception {
        Statement st = DBMSUtilities.currentConnection().createStatement();
        // Clears all six limits first, so that each call leaves only the limits it names in place.
        st.executeUpdate("UPDATE pws.pws_vc_limit SET cnt_day = NULL, cnt_week = NULL, cnt_month = NULL, sum_day = NULL,"
                + " sum_week = NULL, sum_month = NULL");
        // The caller's text becomes the SET clause as it is, so it must be valid SQL for that
        // table.
        st.executeUpdate("UPDATE pws.pws_vc_limit SET " + set);
    }

    @Test
    public void checksFields() throws Exception {
        assertEquals("", validate());
        assertEquals("Введите номинал талона (целое число); ", validate("nominal=1x"));
        assertEquals("Максмимальный размер лимита 200; ", validate("nominal=201"));
        assertEquals("Максимальный срок использования 60; ", validate("lifeTime=61"));
        assertEquals("Максимальное количество талонов при отправке на почту 50; ", validate("declaredAmount=51"));
        // Delivery by phone has its own cap of 5: 6 coupons fail here although 6 is within the
        // email cap of 50.
        assertEquals("Максимальное количество талонов при отправке на телефон 5; ",
                validate("sendToEmail=false", "sendToPhone=true", "phoneHolder=+73332224444", "declaredAmount=6"));
        // Turning email delivery off without choosing a phone yields the delivery message twice.
        assertEquals("Выберите способ доставки; Выберите способ доставки; ", validate("sendToEmail=false"));
        assertEquals("Не задана цена. Обратитесь к администратору.; ", validate("productId=3", "fixPrice=true"));
    }

    @Test
    public void checksLimitsThenAccount() throws Exception {
        String[] periods = {"day", "week", "month"}, words = {"суточный", "недельный", "месячный"};
        String count = " лимит на количество выпущенных талонов; ", sum = " лимит на сумму выпущенных талонов; ";
        // For each period, a count limit of 1 refuses the baseline request of 2 coupons. Then
        // limits clears it, and a sum limit of 1000 refuses the request's 1046.80.
        for (int i = 0; i < 3; i++) {
            limits("cnt_" + periods[i] + " = 1");
            assertEquals("Превышен " + words[i] + count, validate());
            limits("sum_" + periods[i] + " = 1000");
            assertEquals("Превышен " + words[i] + sum, validate());
        }
        // what was issued today counts: 2093.60, then the request's 1046.80
        service.addRequestToOrder(service.findGroupCouponsById("1"));
        // The limits are exactly what is needed: 2093.60 + 1046.80 = 3140.40 for the sum, so a
        // limit equal to the total still passes.
        limits("cnt_day = 4, sum_day = 3140.40");
        assertEquals("", validate());
        // One hundredth below the total, and the daily sum limit fails.
        limits("sum_day = 3140.39");
        assertEquals("Превышен суточный" + sum, validate());

        // Only the account message is expected for this larger request, even though sum_day stays
        // at 3140.39.
        limits("cnt_day = NULL");
        assertEquals("Недостаточно средств на счете; ", validate("nominal=200", "declaredAmount=50"));
    }
}
