package com.cyrarex.pws.actions;

import com.utils.common5.struts.BaseAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Portal screen: prepareData runs first, then loadHandler for a form submit (POST) or loadPage
 * for anything else, such as a submit forwarded on to the page's own mapping after it was handled
 * or refused by the form's validation. A null forward means the response is already written.
 */
public abstract class TemplateAction extends BaseAction {

    private static final int CAPTION_CARD_COUNT = 3;

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest req, HttpServletResponse res) throws Exception {
        prepareData(mapping, form, req, res);
        if ("POST".equalsIgnoreCase(req.getMethod()) && req.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI) == null) {
            return loadHandler(mapping, form, req, res);
        }
        return loadPage(mapping, form, req, res);
    }

    /**
     * Loads what both loadPage and loadHandler need. Does nothing by default.
     */
    protected void prepareData(ActionMapping mapping, ActionForm form,
                               HttpServletRequest req, HttpServletResponse res) throws Exception {
    }

    /**
     * Handles a form submit. Shows the page by default.
     */
    protected ActionForward loadHandler(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest req, HttpServletResponse res) throws Exception {
        return loadPage(mapping, form, req, res);
    }

    /**
     * Shows the page.
     */
    protected abstract ActionForward loadPage(ActionMapping mapping, ActionForm form,
                                              HttpServletRequest req, HttpServletResponse res) throws Exception;

    /**
     * Caption for a comma-separated card list: the first cards, then "..." and the count in
     * brackets when there are more, e.g. "111, 222, 333 ... (5)".
     */
    protected String getCardsCaption(String cardsCsv) {
        List<String> cards = new ArrayList<String>();
        if (cardsCsv != null) {
            for (String card : cardsCsv.split(",")) {
                if (!card.trim().isEmpty()) {
                    cards.add(card.trim());
                }
            }
        }
        StringBuilder caption = new StringBuilder();
        for (int i = 0; i < cards.size() && i < CAPTION_CARD_COUNT; i++) {
            if (i > 0) {
                caption.append(", ");
            }
            caption.append(cards.get(i));
        }
        if (cards.size() > CAPTION_CARD_COUNT) {
            caption.append(" ... (").append(cards.size()).append(")");
        }
        return caption.toString();
    }
}
