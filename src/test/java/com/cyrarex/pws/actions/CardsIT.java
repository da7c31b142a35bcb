/*
 * Drives the card list and the card picker over HTTP as signed-in users and checks which card
 * numbers each page shows. Every check scrapes the page with all, which collects the first regex
 * group of each match in page order, so the asserted lists also pin the row order. The card list
 * posts use NO_FILTER as a base, so each post sets every criterion and only the appended balance
 * or row count differs. One step also follows the page-2 link that the list renders.
 */
package com.cyrarex.pws.actions;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import testutil.Http;

/**
 * The card list and the card picker, as a user goes through them.
 */
public class CardsIT {

    private static final String C1 = "7000000000000001", C2 = "7000000000000002", C3 = "7000000000000003",
            C4 = "7000000000000004", C5 = "7000000000000005";
    /**
     * Every filter selector is at 0 and every filter text is empty; each post appends its own
     * balance and numRows fields after this.
     */
    private static final String NO_FILTER = "cardFilterID=0&cardFilter=&holderFilterID=0&holderFilter="
            + "&serviceFilterID=0&srvList=&limitFilterID=0&limitFilter=&stateFilterID=0";

    /** The first group of every match, in page order. */
    private static List<String> all(String regex, String page) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(page);
        // Each find resumes after the previous match, so overlapping matches are not counted; a
        // page with no match gives an empty list.
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    public void cardListNarrowsPagesAndShowsOwnCardsOnly() throws Exception {
        Http http = PortalIT.signIn("demo");
        String page = http.get("/cardUser.do");
        assertEquals(200, http.status);
        assertEquals(asList(C1, C2, C3, C4, C5), all("<td>(7\\d+)</td>", page));

        page = http.post("/cardUser.do", NO_FILTER + "&balanceFilterID=3&balanceFilter=100&numRows=10");
        assertEquals(asList(C1, C2), all("<td>(7\\d+)</td>", page));

        page = http.post("/cardUser.do", NO_FILTER + "&balanceFilterID=0&balanceFilter=&numRows=3");
        assertEquals(asList(C1, C2, C3), all("<td>(7\\d+)</td>", page));
        // The page-2 link is read from the rendered page rather than built by hand, and its &amp;
        // escapes are undone before the GET.
        List<String> next = all("href=\"(cardUser.do\\?[^\"]*-p=2[^\"]*)\"", page);
        assertTrue(page, !next.isEmpty());
        assertEquals(asList(C4, C5), all("<td>(7\\d+)</td>", http.get("/" + next.get(0).replace("&amp;", "&"))));
        // a narrower filter sent from page 2 shows its last page
        page = http.post("/cardUser.do?d-1329212-p=2", NO_FILTER + "&balanceFilterID=3&balanceFilter=100&numRows=3");
        assertEquals(asList(C1, C2), all("<td>(7\\d+)</td>", page));

        // A different login sees its own subset of the same card numbers.
        assertEquals(asList(C1, C4, C5), all("<td>(7\\d+)</td>", PortalIT.signIn("holder").get("/cardUser.do")));
    }

    @Test
    public void cardPickerListsEachKindAsLinksAndFiltersByNumber() throws Exception {
        Http http = PortalIT.signIn("demo");
        // Picker entries are javascript links whose first argument is the card number, which is
        // captured as group 1.
        String links = "javascript: win\\((\\d+),' '\\)";
        assertEquals(asList(C1, C2, C3, C5), all(links, http.get("/selectCard.do?filterType=0")));
        assertEquals(asList(C1, C2, C5), all(links, http.get("/selectCard.do?filterType=1")));
        String page = http.get("/selectCard.do?filterType=2");
        assertEquals(asList(C1, C2, C3), all(links, page));
        assertTrue(page, page.contains("<a href=\"javascript: win(" + C3 + ",' ')\">" + C3 + "</a>"));
        // Filter option 7 with the text 0003 narrows the kind-2 list to the one card whose number
        // matches it.
        assertEquals(asList(C3), all(links, http.post("/selectCard.do", "filterType=2&cardFilterID=7&cardFilter=0003")));
    }
}
