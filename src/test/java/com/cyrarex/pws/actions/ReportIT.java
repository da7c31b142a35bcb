/*
 * Drives the report pages over HTTP as a signed-in user and checks what each step returns. Every
 * report post comes after a load of the parameters page in the same session, as a user would go
 * through them. The report helper posts the shared period form with extra text appended and
 * returns the live session. The export helper reuses that session to ask for PDF, Excel and RTF
 * output, then compares the content type and the first bytes of the body. The remaining tests read
 * the parameters page for two logins, then page through, re-filter and reject an impossible date.
 */
package com.cyrarex.pws.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import testutil.Http;

/**
 * Report parameters, the transaction report and its exports, as a user goes through them.
 */
public class ReportIT {

    /**
     * The form ends with an empty serviceId, and callers append "&cardId=" and their own text. For
     * example, export("0", ...) posts "...&serviceId=&cardId=&exportOptionID=0&createRep=1", which
     * is an empty card id followed by the export options.
     */
    private static final String PERIOD = "bdate=01.12.2026+00:00:00&edate=04.12.2026+23:59:59&extendedReport=false"
            + "&orderReport=1&serviceId=";

    /** Demo's report over the whole demo period, all cards. */
    private static Http report(String more) throws Exception {
        Http http = PortalIT.signIn("demo");
        http.get("/reportParams.do");
        // When `more` starts with "&", the card id stays empty, so the report covers all of demo's
        // cards and the remaining text adds further parameters.
        http.post("/report.do", PERIOD + "&cardId=" + more);
        assertEquals(200, http.status);
        return http;
    }

    private static void export(String option, String type, String start) throws Exception {
        Http http = report("&exportOptionID=" + option + "&createRep=1");
        assertTrue(http.contentType, http.contentType.startsWith(type));
        // Only the first 8 bytes are decoded, as ISO-8859-1, which maps each byte to one char, so
        // the signature compares byte for byte. A body shorter than 8 bytes makes the String
        // constructor throw rather than fail the assertion.
        assertTrue(new String(http.bytes, 0, 8, StandardCharsets.ISO_8859_1).startsWith(start));
    }

    @Test
    public void parametersPageOffersCardsTypesAndFormats() throws Exception {
        String page = PortalIT.signIn("demo").get("/reportParams.do");
        // Demo's page must offer a card option, a transaction type, the date-time format hint and
        // the RTF export format.
        assertTrue(page, page.contains("<option value=\"7000000000000004\">") && page.contains(">Возврат</option>")
                && page.contains("дд.мм.гггг чч:мм:сс") && page.contains("<option value=\"2\">Формат MS Word, *.rtf"));
        // The lnr login gets a free-text card filter and a date-only hint instead of transaction
        // type ids.
        page = PortalIT.signIn("lnr").get("/reportParams.do");
        assertTrue(page, page.contains("name=\"cardsForFilter\"") && page.contains("(дд.мм.гггг)")
                && !page.contains("transactionTypeIds"));
    }

    @Test
    public void reportShowsRowsSumsTotalsAndPages() throws Exception {
        Http http = PortalIT.signIn("demo");
        http.get("/reportParams.do");
        // Replacing the end day in PERIOD shortens the period to two days, and the single card id
        // limits the report to that card.
        String page = http.post("/report.do", PERIOD.replace("04.12", "02.12") + "&cardId=7000000000000001");
        assertTrue(page, page.contains("транзакций: 3") && page.contains("<td>02.12.2026 20:10:00</td>")
                && page.contains("Суммы по услугам") && page.contains("Итоги по картам"));
        // Another of demo's cards must not appear, which shows the cardId filter drops other
        // cards' rows.
        assertTrue(page, !page.contains("7000000000000002"));
        http.get("/reportParams.do");
        // An empty cardId means all cards, giving 13 transactions over the full period.
        page = http.post("/report.do", PERIOD + "&cardId=");
        assertTrue(page, page.contains("транзакций: 13"));
        // At 5 rows per page, page 3 holds rows 11 to 15, but only 13 exist, so it shows 11 to 13
        // and none of the first day's rows.
        page = http.get("/report.do?numRows=5&d-8048523-p=3");
        assertTrue(page, page.contains("displaying 11 to 13") && page.contains("<td>04.12.2026 23:30:00</td>")
                && !page.contains("<td>01.12.2026"));
        // At 10 rows per page, page 3 would start at row 21, beyond the 13 rows, yet the same rows
        // 11 to 13 come back. An out-of-range page therefore lands on the last page.
        page = http.get("/report.do?numRows=10&d-8048523-p=3");
        assertTrue(page, page.contains("displaying 11 to 13") && page.contains("<td>04.12.2026 23:30:00</td>"));
        http.get("/reportParams.do");
        // An impossible day in the begin date yields an error message naming that date instead of
        // a report.
        page = http.post("/report.do", PERIOD.replace("01.12", "31.02"));
        assertTrue(page, page.contains("дата 31.02.2026 00:00:00 не существует"));

        http = PortalIT.signIn("lnr");
        http.get("/reportParams.do");
        page = http.post("/report.do", "bdate=01.12.2026&edate=03.12.2026&extendedReport=false&cardsForFilter=");
        assertTrue(page, page.contains("транзакций: 5") && page.contains("<td>03.12.2026 23:30:00</td>"));
        http.get("/reportParams.do");
        // The URL-encoded list has spaces and a trailing comma and still gives the same 5
        // transactions, so the filter tolerates that spacing and the empty last item.
        page = http.post("/report.do", "bdate=01.12.2026&edate=03.12.2026&extendedReport=false&cardsForFilter="
                + URLEncoder.encode("7100000000000001, 7100000000000002 ,", "UTF-8"));
        assertTrue(page, page.contains("транзакций: 5"));
    }

    @Test
    public void pdfExport() throws Exception {
        // Option 0 is PDF, checked by its readable "%PDF" header.
        export("0", "application/pdf", "%PDF");
    }

    @Test
    public void xlsExport() throws Exception {
        // Option 1 is the Excel format, checked against a fixed four-byte signature.
        export("1", "application/vnd.ms-excel", "\u00d0\u00cf\u0011\u00e0");
    }

    @Test
    public void rtfExport() throws Exception {
        // Option 2 matches the "Формат MS Word, *.rtf" entry offered on the parameters page.
        export("2", "application/rtf", "{\\rtf");
    }
}
