/*
 * Creates coupon requests over HTTP and follows them into the request list, and through an order
 * that is checked, trimmed and sent. FORM carries every create field except nominal, declared
 * amount and holder name, which each post appends. Holder names carry System.nanoTime, so rows
 * left from earlier runs can't match. row cuts the page from a marker to the next closing tr, so
 * the assertions look at one request's row only.
 */
package com.cyrarex.pws.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Http;

/**
 * Coupon requests and the coupon order, as a user goes through them.
 */
public class CouponsIT {

    private static final String FORM = "oper=create&fixPriceEnable=true&termPriceEnable=true&productId=2"
            + "&typeLimitId=unitType&lifeTime=10&sendToEmail=on&emailHolder=h%40demo.test";

    /** The table row from the marker on. */
    private static String row(String page, String marker) {
        int from = page.indexOf(marker);
        // A missing marker gives an empty string, so a contains check on it fails instead of
        // throwing; a marker with no closing tr after it makes substring throw.
        return from < 0 ? "" : page.substring(from, page.indexOf("</tr>", from));
    }

    @Test
    public void createdRequestIsListed() throws Exception {
        // the first submit of a session, with no visit to the page before it
        Http http = PortalIT.signIn("demo");
        String holder = "holder-" + System.nanoTime();
        String page = http.post("/createCoupons.do", FORM + "&nominal=10&declaredAmount=2&nameHolder=" + holder);
        assertTrue(page, page.contains("Заявка добавлена в заказ"));
        page = http.get("/requestsCoupons.do");
        assertEquals(200, http.status);
        assertTrue(page, row(page, holder).contains("Создана") && page.contains("Принята"));
    }

    @Test
    public void orderIsCheckedFilledCutAndSent() throws Exception {
        Http http = PortalIT.signIn("demo");
        String page = http.get("/createCouponsPage.do");
        assertTrue(page, page.contains("<option value=\"2\">АИ-95</option>"));
        String a = "P10a-" + System.nanoTime(), b = "P10b-" + System.nanoTime();
        // Nominal 201 and declared amount 51 are each one over the limits that the error message
        // names, so the request is refused and its holder never shows in the order.
        page = http.post("/createCoupons.do", FORM + "&nominal=201&declaredAmount=51&nameHolder=" + a);
        assertTrue(page, page.contains("Максмимальный размер лимита 200") && page.contains("при отправке на почту 50")
                && !page.contains(a + "</td>"));

        http.post("/createCoupons.do", FORM + "&nominal=10&declaredAmount=2&nameHolder=" + a);
        page = http.post("/createCoupons.do", FORM + "&nominal=5&declaredAmount=1&nameHolder=" + b);
        // The delete ID is taken from the link in the cell right after holder a's cell, so only
        // a's request is removed and b stays.
        Matcher delete = Pattern.compile(a + "</td>\\s*<td><a href=\"[^\"]*delID=(\\d+)").matcher(page);
        assertTrue(page, delete.find() && page.contains(b + "</td>"));
        page = http.get("/createCouponsPage.do?oper=delete&delID=" + delete.group(1));
        assertTrue(page, !page.contains(a + "</td>") && page.contains(b + "</td>"));

        // Sending empties the order. The request list then shows b in its new state and has no
        // trace of a.
        page = http.post("/createCoupons.do", "oper=send");
        assertTrue(page, page.contains("Заказ отправлен") && !page.contains(b + "</td>"));
        page = http.get("/requestsCoupons.do");
        assertTrue(page, row(page, b).contains("Формируется") && !page.contains(a));
    }
}
