/*
 * Asks, over HTTP as the demo user, for the card limits HTML fragment and for the JSON the
 * limit-change request endpoint returns for each request type. Each test signs in afresh and
 * checks the status, the content type and key values in the body.
 */
package com.cyrarex.pws.actions.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrarex.pws.actions.PortalIT;

import org.junit.Test;

import testutil.Http;

/**
 * A card's online limits and the limit-change request data, as the pages ask for them.
 */
public class OnlIT {

    /**
     * Begins with "&" so it can follow the other query parameters.
     */
    private static final String CARD = "&cardnum=7000000000000001";

    @Test
    public void cardLimitsFragment() throws Exception {
        Http http = PortalIT.signIn("demo");
        // The home page must link to the fragment, which is how the page reaches it.
        assertTrue(http.get("/home.do").contains("onlCardLimits.do"));
        String html = http.get("/onlCardLimits.do?cardnum=7000000000000001");
        assertEquals(200, http.status);
        assertTrue(http.contentType, http.contentType.startsWith("text/html"));
        // Splitting on "<table" gives one more piece than there are tables, so 3 means exactly two
        // tables.
        assertEquals(html, 3, html.split("<table").length);
        assertTrue(html, html.contains("Месячный") && html.contains("Неограничено") && html.contains("ДТ (л)"));
    }

    @Test
    public void serviceList() throws Exception {
        Http http = PortalIT.signIn("demo");
        String json = http.get("/onlRequest.do?typeReq=serviceList" + CARD);
        assertEquals(200, http.status);
        assertTrue(http.contentType, http.contentType.startsWith("application/json"));
        assertTrue(json, json.contains("\"1\":\"Деньги (руб.)\"") && json.contains("\"3\":\"ДТ (л)\""));
    }

    @Test
    public void limitsOfEachType() throws Exception {
        Http http = PortalIT.signIn("demo");
        String json = http.get("/onlRequest.do?typeReq=limits&typeLimit=countLim" + CARD);
        assertTrue(json, json.contains("\"dailyLimit\":\"10\"") && json.contains("\"monthlyLimit\":\"200\""));
        json = http.get("/onlRequest.do?typeReq=limits&typeLimit=sumLim" + CARD);
        // An unset monthly sum limit comes back as an empty string, not a missing key.
        assertTrue(json, json.contains("\"weeklyLimit\":\"20000\"") && json.contains("\"monthlyLimit\":\"\""));
        json = http.get("/onlRequest.do?typeReq=limits&typeLimit=serviceLim&serviceId=3" + CARD);
        // A service limit needs serviceId; pursesTotalList joins the names of the purses the limit
        // covers.
        assertTrue(json, json.contains("\"dailyLimit\":\"150.25\"") && json.contains("\"pursesTotalList\":\"АИ-95 (л), ДТ (л)\""));
    }
}
