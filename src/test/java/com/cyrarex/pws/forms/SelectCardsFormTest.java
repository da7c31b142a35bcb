/*
 * Tests that SelectCardsForm joins the ids of the selected cards into comma-separated strings of
 * at most 800 ids each. It also tests that reset clears the filter, page number and joined string
 * only when the request's "allCards" parameter is "true". The selected card list itself survives
 * both resets.
 */
package com.cyrarex.pws.forms;

import static org.junit.Assert.assertEquals;

import com.cyrarex.pws.blogic.PWSCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import testutil.Fakes;

/**
 * SelectCardsForm: the selected card ids in chunks of 800, and what reset clears.
 */
public class SelectCardsFormTest {

    /**
     * Builds a request whose getParameter answers the "allCards" name with the given value, which
     * may be null.
     */
    private static HttpServletRequest request(String allCards) {
        return Fakes.fake(HttpServletRequest.class, "getParameter",
                Fakes.byFirstArg(Collections.singletonMap("allCards", allCards)));
    }

    @Test
    public void selectedIdsGoInChunksOf800AndOnlyAllCardsResets() {
        SelectCardsForm form = new SelectCardsForm();
        List<PWSCard> cards = new ArrayList<PWSCard>();
        // 1601 cards with ids 1 to 1601 give 800 + 800 + 1, that is 3 chunks.
        for (int i = 1; i <= 1601; i++) {
            cards.add(new PWSCard(String.valueOf(i), null));
        }
        form.setSelectedCards(cards);
        form.updateSelectedCardsAsString();
        List<String> chunks = form.getSelectedCardsAsStrings();
        assertEquals(3, chunks.size());
        assertEquals(800, chunks.get(0).split(",").length);
        // The first chunk starts at id 1, the second runs from 801 to 1600, and the last holds
        // only "1601" with no trailing comma.
        assertEquals("1,2", chunks.get(0).substring(0, 3));
        assertEquals("801,", chunks.get(1).substring(0, 4));
        assertEquals(",1600", chunks.get(1).substring(chunks.get(1).length() - 5));
        assertEquals("1601", chunks.get(2));

        form.setCardFilterID("7");
        form.setCardFilter("70");
        form.setPageNumFound(3);
        // With "allCards" absent, the filter, page and chunks all keep their values.
        form.reset(null, request(null));
        assertEquals("7", form.getCardFilterID());
        assertEquals(3, form.getPageNumFound());
        assertEquals(3, form.getSelectedCardsAsStrings().size());
        // With "true", the filter id goes back to "0", the filter to "", the page to 1 and the
        // joined string to "", while all 1601 selected cards remain.
        form.reset(null, request("true"));
        assertEquals("0", form.getCardFilterID());
        assertEquals("", form.getCardFilter());
        assertEquals(1, form.getPageNumFound());
        assertEquals("", form.getSelectedCardsAsString());
        assertEquals(1601, form.getSelectedCards().size());
    }
}
