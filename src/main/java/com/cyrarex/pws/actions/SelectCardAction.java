/*
 * Handles card selection with a filter. prepareData fills the operator choices and takes a filter
 * type from a request attribute. processSetCards builds a filtered query and its bound parameters
 * from the form and stores them on the user. fillData then shows the cards the user returns.
 * loadHandler always rebuilds the query, while loadPage skips the rebuild when a display tag page
 * parameter is present, so paging keeps the current selection.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.FilterQuery;
import com.cyrarex.pws.blogic.PWSCard;
import com.cyrarex.pws.forms.SelectCardForm;
import com.utils.common5.dbms.QueryParam;
import com.utils.common5.dbms.QueryParams;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;
import org.displaytag.util.ParamEncoder;

public class SelectCardAction extends TemplateAction{

    protected Log log = LogFactory.getLog(getClass());

    @Override
	public ActionForward loadPage(ActionMapping mapping, ActionForm actionForm,
								HttpServletRequest request, HttpServletResponse response)
						throws Exception{

		PWSUser user = getUser(request);
        SelectCardForm form = (SelectCardForm) actionForm;

        // A display tag page parameter means a page change in the "card" table, so the stored
        // query is kept and only the display is refreshed.
        if (request.getParameter(new ParamEncoder("card").encodeParameterName("p")) == null) processSetCards(user, form);
        fillData(form, user.getCardsForFilter());
		return mapping.getInputForward();
	}

    @Override
	protected ActionForward loadHandler(ActionMapping mapping, ActionForm actionForm,
								HttpServletRequest req, HttpServletResponse res)
						throws Exception{

		PWSUser user = getUser(req);
        SelectCardForm form = (SelectCardForm) actionForm;
        processSetCards(user, form);
        fillData(form, user.getCardsForFilter());
		return mapping.getInputForward();
	}

    @Override
    protected void prepareData(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) throws Exception {

        SelectCardForm cardForm = (SelectCardForm) actionForm;

        ArrayList<LabelValueBean> cardFilterList = new ArrayList<LabelValueBean>();
    	// Operator choices in this order: equal, greater, less, greater-or-equal, less-or-equal
    	// and like; only the like label goes through translation.
    	cardFilterList.add(new LabelValueBean(FilterQuery.Operator.EQ.getSymbol(), FilterQuery.Operator.EQ.getIndex()));
    	cardFilterList.add(new LabelValueBean(FilterQuery.Operator.GT.getSymbol(), FilterQuery.Operator.GT.getIndex()));
    	cardFilterList.add(new LabelValueBean(FilterQuery.Operator.LT.getSymbol(), FilterQuery.Operator.LT.getIndex()));
    	cardFilterList.add(new LabelValueBean(FilterQuery.Operator.GT_EQ.getSymbol(), FilterQuery.Operator.GT_EQ.getIndex()));
    	cardFilterList.add(new LabelValueBean(FilterQuery.Operator.LT_EQ.getSymbol(), FilterQuery.Operator.LT_EQ.getIndex()));
    	cardFilterList.add(new LabelValueBean(getUser(req).getTransText(FilterQuery.Operator.LIKE.getSymbol()), FilterQuery.Operator.LIKE.getIndex()));
    	cardForm.setCardFilterList(cardFilterList);

        // A filterType request attribute overrides the form's value.
        if (req.getAttribute("filterType") != null) {
            cardForm.setFilterType(Integer.parseInt(req.getAttribute("filterType").toString()));
        }
    }

	private void processSetCards(PWSUser user, SelectCardForm form) throws Exception{
		String cardHolderId = null;

		// Users limited to their own cards filter by their holder id; for everyone else the holder
		// id stays null.
		if (user.accessOwnCardsOnly()) cardHolderId = user.getCardHolderId();

        QueryParams params = new QueryParams(user.getClientId(), cardHolderId);
		// The client id and holder id take bound positions 1 and 2, so the card filter value gets
		// position 3.
		int maxIndex = 2;
       	String queryName = "";
		// Filter type 0, 1 or 2 picks the named query; any other type leaves the name empty.
		if (form.getFilterType() == 0) {
			queryName = "workcards";
		} else if (form.getFilterType() == 1) {
			queryName = "workcardsWithElectrPurse";
		} else if (form.getFilterType() == 2) {
			queryName = "onl_card_num";
		}

		FilterQuery filteredQuery = new FilterQuery(queryName);

        FilterQuery.Operator operCard = FilterQuery.Operator.getByIndex(form.getCardFilterID());
        // A criterion is added only for a real operator and non-blank filter text; otherwise the
        // query has no card filter and no third parameter.
        if(operCard != FilterQuery.Operator.NULL_OP && !form.getCardFilter().trim().isEmpty()){
            String fieldName = "c.card_number";
			if (form.getFilterType() == 2) {
				fieldName = "c.card_num";
			}
            String filterStr = form.getCardFilter().trim();
            // Like wraps the text in % and matches card number joined with holder name, so "123"
            // finds any card whose number or holder name contains it.
            if (operCard == FilterQuery.Operator.LIKE){
                filterStr = "%" + filterStr + "%";
                filteredQuery.addCriterion(fieldName + " || ch.card_holder_name", operCard, "?");
            }
            else
                filteredQuery.addCriterion(fieldName, operCard, "?");
            QueryParam param = new QueryParam(maxIndex + 1,  filterStr);
            maxIndex++;
            params.add(param);
        }
        // The user keeps the query and parameters; the displayed list is read back from the user,
        // not built here.
        user.setCardsForFilter(filteredQuery.getFilterQuery(), params);
	}

	private void  fillData(SelectCardForm form, List<PWSCard> cardsList){
	  form.setCardsForDisplay(cardsList);
	}
}
