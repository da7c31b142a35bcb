/*
 * Prepares and shows the report parameters page without running a report. prepareData puts lookup
 * lists into the request, keeps the popup card filter on the user and fills the form with it, and
 * builds the three export choices once per form. loadPage builds the caption for the selected
 * cards and clears the form's cached transactions, so the next ReportAction request queries again.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSDictionary;
import com.cyrarex.pws.blogic.PWSDictionaryEntry;
import com.cyrarex.pws.forms.ReportTransactionsForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class ReportParamsAction extends TemplateAction{

    @SuppressWarnings({"unchecked"})
    @Override
	protected void prepareData(ActionMapping mapping, final ActionForm actionForm,
	                           final HttpServletRequest req, HttpServletResponse res) throws Exception {
        log.debug("prepareData");
        ReportTransactionsForm form = (ReportTransactionsForm) actionForm;

        List<PWSDictionaryEntry> trTypes = PWSDictionary.getTransactionTypes(getUser(req));
		req.setAttribute("transactionTypes", trTypes);

		req.setAttribute("services", PWSDictionary.getServices(getUser(req)));
		if (!getUser(req).isPopupCardSelection())
   			req.setAttribute("cards", PWSDictionary.getCards(getUser(req)));
		else {
			// A card list sent with the form replaces the one on the user; the form is then filled
			// from the user, so the selection is still there when the page is shown again without
			// one.
			if (form.getCardsForFilter() != null)
				getUser(req).setCardsForFilterRepTrn(form.getCardsForFilter());
            form.setCardsForFilter(getUser(req).getCardsForFilterRepTrn());
		}

        PWSUser user = getUser(req);
        // Export choices are built only while the form has none; the values "0", "1" and "2" are
        // the ones ReportAction maps to PDF, XLS and RTF.
        if (form.getExportOptions() == null) {
            ArrayList<LabelValueBean> exportOptions = new ArrayList<LabelValueBean>();
            exportOptions.add(new LabelValueBean(user.getTransText("Формат PDF, *.pdf"), "0"));
            exportOptions.add(new LabelValueBean(user.getTransText("Формат MS Excel, *.xls"), "1"));
            exportOptions.add(new LabelValueBean(user.getTransText("Формат MS Word, *.rtf"), "2"));
            form.setExportOptions(exportOptions);
        }

    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected ActionForward loadPage(ActionMapping mapping, ActionForm actionForm,
                                      HttpServletRequest req, HttpServletResponse res) throws Exception {
        log.debug("loadPage");
        req.setAttribute("showReport", "false");
        ReportTransactionsForm form = (ReportTransactionsForm) actionForm;

		if (getUser(req).isPopupCardSelection()){

	        // An empty filter or "-1000" means all cards.
	        form.setAllCards(getUser(req).getCardsForFilterRepTrn().isEmpty() ||
                                getUser(req).getCardsForFilterRepTrn().equals("-1000"));
            // One entry shows that card, or the translated "all" text when it is empty or "-1000";
            // several comma-separated entries go through getCardsCaption. Example: "123" shows
            // "123".
            form.setCardFilterCaption(getUser(req).getCardsForFilterRepTrn().split(",").length == 1 ?
					                   (!getUser(req).getCardsForFilterRepTrn().isEmpty() &&
					                    !getUser(req).getCardsForFilterRepTrn().equals("-1000") ? 
							            getUser(req).getCardsForFilterRepTrn() : getUser(req).getTransText("все")):
										getCardsCaption(getUser(req).getCardsForFilterRepTrn()));
			// An empty caption falls back to the "all" text; any caption other than that text is
			// rebuilt from the same filter.
			if (form.getCardFilterCaption().isEmpty()) form.setCardFilterCaption(getUser(req).getTransText("все"));
			else 
				if (!form.getCardFilterCaption().equals(getUser(req).getTransText("все")))
					form.setCardFilterCaption(getUser(req).getCardsForFilterRepTrn().split(",").length == 1 ? getUser(req).getCardsForFilterRepTrn() : getCardsCaption(getUser(req).getCardsForFilterRepTrn()));
		}

        // Clearing the list makes ReportAction run its query on the next report request.
        form.setTransactions(null);
		return mapping.getInputForward();
    }
}
