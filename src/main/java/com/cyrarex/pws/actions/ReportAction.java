/*
 * Builds the transaction report. prepareData puts the page's lookup lists into the request and
 * records the popup card filter on the user. loadPage checks the form, then queries transactions,
 * per-service sums and per-card totals for the chosen period, and fillData cuts out one display
 * page. The query runs only while the form holds no transaction list, so paging and row-count
 * changes reuse the list already loaded. Dates, sums, totals and display flags go into the
 * session, and a createRep request forwards to a PDF, XLS or RTF export mapping instead of the
 * input page.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSDictionary;
import com.cyrarex.pws.blogic.PWSDictionaryEntry;
import com.cyrarex.pws.blogic.PWSTransaction;
import com.cyrarex.pws.blogic.ValidationUtils;
import com.cyrarex.pws.forms.ReportTransactionsForm;
import com.utils.common5.ADate;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.displaytag.util.ParamEncoder;

public class ReportAction extends TemplateAction {
    private static Log log = LogFactory.getLog(ReportAction.class);

    /**
     * Forward names looked up in the action mapping when an export is requested; each matches one
     * export option value in loadPage.
     */
    private static final String CREATE_REPORT_PDF = "createReportTransactionsPdf";
    private static final String CREATE_REPORT_XLS = "createReportTransactionsXls";
    private static final String CREATE_REPORT_RTF = "createReportTransactionsRtf";

    @SuppressWarnings({"unchecked"})
    @Override
	protected void prepareData(ActionMapping mapping, final ActionForm actionForm,
				final HttpServletRequest req, HttpServletResponse res)  throws Exception {
		log.debug("prepareData");
        ReportTransactionsForm form = (ReportTransactionsForm) actionForm;
		// Transaction types, services and, without popup selection, cards are put into the request
		// as lists for the page.
		List<PWSDictionaryEntry> trTypes = PWSDictionary.getTransactionTypes(getUser(req));
		req.setAttribute("transactionTypes", trTypes);
		req.setAttribute("services", PWSDictionary.getServices(getUser(req)));
   		if (!getUser(req).isPopupCardSelection())
       		req.setAttribute("cards", PWSDictionary.getCards(getUser(req)));
		else {
			// With popup selection an empty card filter is stored on the user as "-1000", the same
			// value loadPage uses for an empty single card id; otherwise the form's list is kept
			// on the user for loadPage to read.
			if (form.getCardsForFilter().isEmpty()) getUser(req).setCardsForFilterRepTrn("-1000");
            else getUser(req).setCardsForFilterRepTrn(form.getCardsForFilter());
		}

        String numRows = req.getParameter("numRows");
        // A stored row count of "0" becomes 20 rows per page; a numRows request parameter then
        // overrides either value, for example numRows=50 gives 50.
        if (form.getNumRows().equals("0")) form.setNumRows("20");
        if (numRows != null) form.setNumRows(numRows);
	}

    @SuppressWarnings({"unchecked"})
    @Override
    protected ActionForward loadPage(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) throws Exception {
        log.debug("loadHandler");
        ReportTransactionsForm form = (ReportTransactionsForm) actionForm;
        // Card list, report order (checked against bounds 1 and 5) and transaction type ids are
        // validated first; any failure throws instead of showing a form error, so no query runs on
        // bad input.
        if (!ValidationUtils.validateCardList(form.getCardsForFilter())
                || !ValidationUtils.validateInteger(form.getOrderReport(), 1, 5)
                || !ValidationUtils.validateIntegerArray(form.getTransactionTypeIds())) {
            log.error("Abnormal activity: Transactions");
            throw new Exception("Abnormal activity: Transactions");
        }

        req.setAttribute("showReport", "true");

        // Without numRows this is a form submit, where an unchecked checkbox sends no parameter,
        // so presence means true. A numRows request only changes the page size and keeps the flags
        // already on the form.
        if (req.getParameter("numRows") == null) {
            form.setShowSum(req.getParameter("showSum") != null);
            form.setShowCardTotal(req.getParameter("showCardTotal") != null);
            form.setShowCardHolder(req.getParameter("showCardHolder") != null);
            form.setShowTransactions(req.getParameter("showTransactions") != null);
            form.setShowIBSTransactions(req.getParameter("showIBSTransactions") != null);
            form.setColorOverPetrolTank(req.getParameter("colorOverPetrolTank") != null);
            form.setShowRfidInfo(req.getParameter("showRfidInfo") != null);
        }

        // A non-extended report ignores the user's choices and uses a fixed set: transactions,
        // sums, card totals and holder shown, tank colouring and RFID info off, order "1".
        if (!form.getExtendedReport()){
            form.setColorOverPetrolTank(false);
            form.setShowTransactions(true);
            form.setShowSum(true);
            form.setShowCardTotal(true);
            form.setShowCardHolder(true);
            form.setShowRfidInfo(false);
            form.setOrderReport("1");
        }

        Date bDate ;
        Date eDate ;
        // A new query runs only when transactions are shown and the form has no cached list;
        // ReportParamsAction clears the list, so each visit to the parameters page leads to a
        // fresh query.
        if (form.getShowTransactions() && form.getTransactions() == null){

            ActionMessages actionErrors = new ActionMessages();

            try{
                // валидация дат начала и окончания
                ADate.parse(form.getBdate(),getUser(req).isHideTime() ? "dd.MM.yyyy": "dd.MM.yyyy HH:mm:ss", true);
                ADate.parse(form.getEdate(),getUser(req).isHideTime() ? "dd.MM.yyyy": "dd.MM.yyyy HH:mm:ss", true);

                try {
                    // Each date is parsed again separately so a ParseException can report which of
                    // the two dates does not exist.
                    bDate = ADate.parse(form.getBdate(),getUser(req).isHideTime() ? "dd.MM.yyyy": "dd.MM.yyyy HH:mm:ss");
                }
                catch (ParseException ex){
                    actionErrors.add("perioderror", new ActionMessage(
                            getUser(req).getTransText("Неправильно задан период: дата {0} не существует.", 1).replace("{0}", form.getBdate()), false));
                    saveErrors(req, actionErrors);
                    return new ActionForward("/reportParams.do", false);
                }
                try {
                    eDate = ADate.parse(form.getEdate(),getUser(req).isHideTime() ? "dd.MM.yyyy": "dd.MM.yyyy HH:mm:ss");
                }
                catch (ParseException ex){
                    actionErrors.add("perioderror", new ActionMessage(
                            getUser(req).getTransText("Неправильно задан период: дата {0} не существует.", 1).replace("{0}", form.getEdate()), false));
                    saveErrors(req, actionErrors);
                    return new ActionForward("/reportParams.do", false);
                }
                // An end before the start returns to the parameters page; equal dates pass.
                if (bDate.after(eDate)){
                    actionErrors.add("perioderror", new ActionMessage(
                            getUser(req).getTransText("Неправильно задан период: начало позднее чем окончание.", 1), false));
                    saveErrors(req, actionErrors);
                    return new ActionForward("/reportParams.do", false);
                }

            }
            catch (Exception ex){
                actionErrors.add("perioderror", new ActionMessage(
                        getUser(req).getTransText("Неправильно задан период: неверно указано время.", 1), false));
                saveErrors(req, actionErrors);
                return new ActionForward("/reportParams.do", false);
            }

            // With time hidden the end date is parsed as midnight, so it is moved to 23:59:59 to
            // include the whole last day, for example 05.03.2020 becomes 05.03.2020 23:59:59.
            if (getUser(req).isHideTime()) {
                Calendar dt;
                dt =  Calendar.getInstance();
                dt.setTime(eDate);
                dt.set(Calendar.SECOND, 59);
                dt.set(Calendar.MINUTE, 59);
                dt.set(Calendar.HOUR_OF_DAY, 23);
                eDate = dt.getTime();
            }

            // Start and end dates are stored in the session after that end-of-day adjustment.
            req.getSession().setAttribute("bdate", bDate);
            req.getSession().setAttribute("edate", eDate);

            String cardId = form.getCardId();
            // An empty card id becomes "-1000", the same value prepareData stores for an empty
            // popup filter.
            if (cardId.isEmpty()) cardId = "-1000"; else cardId = cardId.trim();
            String cardsForFilter = "";
            // Popup selection takes the card list saved on the user by prepareData; otherwise the
            // single card id from the form is the filter.
            if (getUser(req).isPopupCardSelection()) cardsForFilter = getUser(req).getCardsForFilterRepTrn(); else cardsForFilter = cardId;

            List<PWSTransaction> transactions;
            // The isLnr branch queries without transaction type ids or currency; the other branch
            // also passes the raw transactionTypeIds request parameter.
            if (getUser(req).isLnr())
                transactions = PWSTransaction.getLnrTransactions(cardsForFilter,
                                                                 form.getServiceId(),
                                                                 form.getPosId(),
                                                                 bDate,
                                                                 eDate,
                                                                 getUser(req),
                                                                 form.getOrderReport(),
                                                                 form.getShowIBSTransactions());
            else
                transactions = PWSTransaction.getTransactions(cardsForFilter,
                                                              form.getTransactionTypeIds(),
                                                              req.getParameter("transactionTypeIds"),
                                                              form.getServiceId(),
                                                              form.getPosId(),
                                                              bDate,
                                                              eDate,
                                                              form.getCurrencyId(),
                                                              getUser(req),
                                                              form.getOrderReport(),
                                                              form.getShowIBSTransactions());

            // Service sums are computed only when showSum is set; otherwise the session keeps
            // whatever serviceSum it already held.
            if (form.getShowSum()) {
                List<Map> serviceSum;
    			if (getUser(req).isLnr())
	    			serviceSum = PWSTransaction.getLnrTransactionsServiceSum(cardsForFilter,
		    		                                                         form.getServiceId(),
			    	                                                         form.getPosId(),
				    	                                                     bDate,
					                                                         eDate,
                                                                             getUser(req),
                                                                             form.getShowIBSTransactions());
                else
    	        	serviceSum = PWSTransaction.getTransactionsServiceSum(cardsForFilter,
	                                                                      form.getTransactionTypeIds(),
                                                                          req.getParameter("transactionTypeIds"),
	                                                                      form.getServiceId(),
                                                                          form.getPosId(),
		                                                                  bDate,
			                                                              eDate,
				                                                          form.getCurrencyId(),
						                                                  getUser(req),
                                                                          form.getShowIBSTransactions());
                req.getSession().setAttribute("serviceSum", serviceSum);
            }

            // Card totals are computed on every query, whatever the showCardTotal flag says.
            List<Map> cardTotal;

            if (getUser(req).isLnr())
                cardTotal = PWSTransaction.getLnrTransactionsCardTotal(form.getServiceId(),
                                                                       form.getPosId(),
                                                                       bDate,
                                                                       eDate,
                                                                       getUser(req),
                                                                       cardsForFilter);
            else
        	    cardTotal = PWSTransaction.getOCTransactionsCardTotal(form.getTransactionTypeIds(),
                                                                      req.getParameter("transactionTypeIds"),
    			                                                      form.getServiceId(),
        			                                                  form.getPosId(),
		        		                                              bDate,
			                                                          eDate,
                                                                      form.getCurrencyId(),
											                          getUser(req),
                                                                      cardsForFilter);
            req.getSession().setAttribute("cardTotal", cardTotal);
            // Caching the list on the form is what lets later paging requests skip the query
            // above.
            form.setTransactions(transactions);
            form.setTransactionsCount(transactions.size());
        }
        // The display tag page parameter for the "transactions" table chooses the page; fillData
        // slices the cached list even when no query ran.
        fillData(form, req.getParameter(new ParamEncoder("transactions").encodeParameterName("p")), getUser(req));
        // Display flags are copied to the session on every request, including paging requests that
        // skipped the query.
        req.getSession().setAttribute("showSum", form.getShowSum());
        req.getSession().setAttribute("showCardHolder", form.getShowCardHolder());
        req.getSession().setAttribute("orderReport", form.getOrderReport());
        req.getSession().setAttribute("showTransactions", form.getShowTransactions());
        req.getSession().setAttribute("showIBSTransactions", form.getShowIBSTransactions());
        req.getSession().setAttribute("colorOverPetrolTank", form.getColorOverPetrolTank());
        req.getSession().setAttribute("showRfidInfo", form.getShowRfidInfo());
        req.getSession().setAttribute("allCards", form.getAllCards());

        // Only createRep=1 with export option "0", "1" or "2" leaves by an export forward; any
        // other value falls through to the input page.
        if (req.getParameter("createRep") != null){
            log.info(req.getParameter("createRep"));
            if (req.getParameter("createRep").equals("1")) {
                if (form.getExportOptionID().equals("0")) {
                    log.info("pdf");
                    return mapping.findForward(CREATE_REPORT_PDF);
                } else if (form.getExportOptionID().equals("1")) {
                    log.info("xls");
                    return mapping.findForward(CREATE_REPORT_XLS);
                } else if (form.getExportOptionID().equals("2")) {
                    log.info("rtf");
                    return mapping.findForward(CREATE_REPORT_RTF);
                }
            }
        }

        return mapping.getInputForward();
	}

	@SuppressWarnings({"unchecked"})
	private void  fillData(ReportTransactionsForm form, String pageNum, PWSUser user){
		// Example: 20 rows on page 3 gives records 40 to 60, cut to the list size. A page past the
		// end (after more rows per page) means the last page, because subList needs firstRec no
		// greater than the size.
		// Non-numeric row or page values throw NumberFormatException.
		int numRows = Integer.parseInt(form.getNumRows());
		// A missing page parameter means the first page.
		if (pageNum == null) pageNum = "1";
		int firstRec = (Integer.parseInt(pageNum) - 1) * numRows;

		List<PWSTransaction> trnList = form.getTransactions();
		int lastRec = firstRec + numRows;

		// No transaction list yet means no page to show.
		if (trnList == null) form.setTransactionsForPage(null);
		else {
			if (firstRec >= trnList.size()) firstRec = Math.max(trnList.size() - 1, 0) / numRows * numRows;
			lastRec = firstRec + numRows;
			if (lastRec >= trnList.size()) lastRec = trnList.size();
			form.setTransactionsForPage(trnList.subList(firstRec, lastRec));
		}
		
	}
}
