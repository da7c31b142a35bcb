/*
 * Creates recharge and debit requests over HTTP for one card and service. It checks the totals the
 * page shows, the refusal of bad values, the deletion of a debit and sending all, and then checks
 * that feedback with a bad address is refused. The total helper looks for a total cell holding the
 * amount followed by a dot or a comma and two zeros, so either decimal separator passes.
 */
package com.cyrarex.pws.actions;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Http;

/**
 * Recharge/debit requests and feedback, as a user goes through them. The DR/DD test uses
 * its own client (login drtest), so the totals are its requests only.
 */
public class DrFeedbackIT {

    private static final String CARD = "cardId=7400000000000001&serviceId=1&isCurr=1";

    private static boolean total(String page, String amount) {
        return Pattern.compile("class=\"total\">" + amount + "[.,]00<").matcher(page).find();
    }

    @Test
    public void rechargeAndDebitRequestsAreListedWithTotalsDeletedAndSent() throws Exception {
        Http http = PortalIT.signIn("drtest");
        String page = http.get("/createDRPage.do?cardId=7400000000000001");
        assertTrue(page, page.contains("<option value=\"7400000000000001\" selected=\"selected\">")
                && page.contains("<option value=\"1\" data-curr=\"1\""));

        // changeType 1 and 2 are totalled apart: recharges of 100 and 50 sum to 150, and the debit
        // of 40 shows as -40.
        page = http.post("/createDR.do", "submit=1&changeType=1&valueDR=100&" + CARD);
        assertTrue(page, page.contains("Заявка создана."));
        http.post("/createDR.do", "submit=1&changeType=1&valueDR=50&" + CARD);
        page = http.post("/createDR.do", "submit=1&changeType=2&valueDR=40&" + CARD);
        assertTrue(page, total(page, "150") && total(page, "-40") && page.contains("не отправлена"));

        // A value with three decimal places is refused with the value echoed back, and 9900 is
        // refused for lack of funds.
        page = http.post("/createDR.do", "submit=1&changeType=1&valueDR=1.005&" + CARD);
        assertTrue(page, page.contains("Неверное значение ОИ: 1.005"));
        page = http.post("/createDR.do", "submit=1&changeType=1&valueDR=9900&" + CARD);
        assertTrue(page, page.contains("Недостаточно средств на счете"));

        // The page from the refused post still lists the pending requests, so the debit's delete
        // link, the one with delType=2, is read from it.
        Matcher delete = Pattern.compile("delID=(\\d+)&amp;delType=2").matcher(page);
        assertTrue(page, delete.find());
        page = http.get("/createDRPage.do?delID=" + delete.group(1) + "&delType=2");
        assertTrue(page, !total(page, "-40") && !page.contains("delType=2"));

        // After sendAll the recharge total stays at 150 and no request is left marked as unsent.
        page = http.post("/createDR.do", "sendAll=1");
        assertTrue(page, total(page, "150") && !page.contains("не отправлена"));
    }

    @Test
    public void feedbackIsStoredOrRefused() throws Exception {
        Http http = PortalIT.signIn("demo");
        String page = http.post("/feedback.do", "clientName=Ivan&clientMail=bad&mailContent=Hello");
        assertTrue(page, page.contains("Неправильный адрес") && !page.contains("обращение отправлено"));
        page = http.post("/feedback.do", "clientName=Ivan&clientMail=ivan%40demo.test&mailContent=Hello");
        assertTrue(page, page.contains("Ваше обращение отправлено."));
    }
}
