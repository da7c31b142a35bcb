/*
 * Signs in over HTTP and follows a user through the home page, a change of login and the lost-card
 * requests. signIn is shared by the other HTTP tests, and the Http it returns is reused so that
 * later requests run as that user. The assertions in signIn require a redirect to home.do, so any
 * test built on it fails at sign-in if the account is refused.
 */
package com.cyrarex.pws.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Http;

/**
 * Sign-in and lost-card requests, as a user goes through them.
 */
public class PortalIT {

    /**
     * Each test account uses its login as its password; success is a 302 to home.do, checked
     * before the Http is handed back.
     */
    public static Http signIn(String login) throws Exception {
        Http http = new Http();
        http.post("/login.do", "login=" + login + "&password=" + login);
        assertEquals(302, http.status);
        assertTrue(http.location, http.location.endsWith("/home.do"));
        return http;
    }

    @Test
    public void signInKeepsTheUserAndRefusesWrongPasswords() throws Exception {
        Http http = new Http();
        // Without a signed-in user, home.do redirects to the login page.
        http.get("/home.do");
        assertEquals(302, http.status);
        assertTrue(http.location, http.location.endsWith("/login.do"));
        assertTrue(http.post("/login.do", "login=demo&password=bad").contains("Неверный логин"));
        // The pending account is refused with the same message as a wrong password.
        assertTrue(http.post("/login.do", "login=pending&password=pending").contains("Неверный логин"));

        http = signIn("demo");
        String home = http.get("/home.do");
        assertEquals(200, http.status);
        assertTrue(home, home.contains("Demo Transport LLC") && home.contains("blockCardPage.do"));
        // The JSP behind the home page answers 404 when requested directly, while index.jsp
        // redirects.
        http.get("/pages/home.jsp");
        assertEquals(404, http.status);
        http.get("/index.jsp");
        assertEquals(302, http.status);
    }

    @Test
    public void signingInAgainStartsAfreshAndAFailedAttemptSignsOut() throws Exception {
        Http http = signIn("demo");
        assertTrue(http.get("/createCouponsPage.do").contains(">ДТ</option>"));
        // A second login in the same session replaces the user, so the product list on the coupon
        // page changes with it.
        http.post("/login.do", "login=lnr&password=lnr");
        assertTrue(http.get("/home.do").contains("LNR Logistics"));
        String page = http.get("/createCouponsPage.do");
        assertTrue(page, page.contains(">АИ-95</option>") && !page.contains(">ДТ</option>"));
        // A failed login after a good one leaves no one signed in, so home.do redirects to the
        // login page again.
        http.post("/login.do", "login=holder&password=wrong");
        http.get("/home.do");
        assertEquals(302, http.status);
        assertTrue(http.location, http.location.endsWith("/login.do"));
    }

    @Test
    public void lostCardRequestsAreCreatedDeletedAndSent() throws Exception {
        Http http = signIn("demo");
        String page = http.get("/blockCardPage.do");
        assertEquals(200, http.status);
        assertTrue(page, page.contains("<option value=\"7000000000000005\">"));

        page = http.post("/blockCard.do", "submit=1&cardId=7000000000000005&blockComment=" + URLEncoder.encode("потеряна", "UTF-8"));
        assertTrue(page, page.contains("Заявка на блокировку карты создана.") && page.contains("не отправлена"));
        // A second request for the same card is refused as already created, and a comment
        // containing < is refused.
        page = http.post("/blockCard.do", "submit=1&cardId=7000000000000005&blockComment=again");
        assertTrue(page, page.contains("уже создана"));
        page = http.post("/blockCard.do", "submit=1&cardId=7000000000000001&blockComment=a%3Cb");
        assertTrue(page, page.contains("недопустимы символы"));

        // The refused post still lists the pending request, and its delete link is the first delID
        // on the page.
        Matcher delete = Pattern.compile("delID=(\\d+)").matcher(page);
        assertTrue(page, delete.find());
        page = http.get("/blockCardPage.do?delID=" + delete.group(1));
        assertTrue(page, !page.contains("7000000000000005</td>"));

        // An empty comment is accepted, and sendAll then leaves no request marked as unsent.
        page = http.post("/blockCard.do", "submit=1&cardId=7000000000000001&blockComment=");
        assertTrue(page, page.contains("не отправлена"));
        page = http.post("/blockCard.do", "sendAll=1");
        assertTrue(page, page.contains("7000000000000001</td>") && !page.contains("не отправлена"));
    }
}
