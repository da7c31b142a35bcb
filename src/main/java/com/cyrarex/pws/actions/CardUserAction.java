/*
 * Filters and pages a user's cards. initArrays fills the option lists for the filter dropdowns,
 * and prepareData adds the card states. loadHandler turns the form's filter fields into a
 * FilterQuery with positional QueryParams, then stores the query and its result on the PWSUser
 * through setFilteredCards. loadPage only re-pages the list already stored on the user, so paging
 * keeps the last filter. Both call fillData, which puts the slice for the requested displaytag
 * page on the form.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.FilterQuery;
import com.cyrarex.pws.blogic.FilterQuery.Operator;
import com.cyrarex.pws.blogic.PWSCardStat;
import com.cyrarex.pws.blogic.PWSCardUser;
import com.cyrarex.pws.blogic.PWSDictionary;
import com.cyrarex.pws.blogic.PWSDictionaryEntry;
import com.cyrarex.pws.forms.CardUserForm;
import com.utils.common5.dbms.QueryOrder;
import com.utils.common5.dbms.QueryParam;
import com.utils.common5.dbms.QueryParams;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;
import org.displaytag.tags.TableTagParameters;
import org.displaytag.util.ParamEncoder;

public class CardUserAction extends TemplateAction {

    private final String BALANCE_PATTERN =
                   " AND    EXISTS (SELECT 1\n" +
                   "        FROM   v_pws_purse prs\n"+
                   "        where  prs.card_number = c.card_number\n";

    @Override
    protected void prepareData(ActionMapping mapping,
                               ActionForm actionForm,
                               HttpServletRequest req,
                               HttpServletResponse res)
            throws Exception {

        PWSUser user = getUser(req);
        initArrays(actionForm,user);

        // The card states come from the user object and are cast to ArrayList, because the form
        // setter takes that type.
        ArrayList<PWSCardStat> cardstats = (ArrayList<PWSCardStat>) getUser(req).getCardstats();
        CardUserForm form = (CardUserForm) actionForm;
        // сохраним в форму список состояний карт для отображения

        form.setCardstats(cardstats);
    }


    /**
     * Fills each filter dropdown with label/value pairs. For operator lists the value is the
     * operator index, which loadHandler maps back with Operator.getByIndex. The holder options use
     * codes 1 to 3 for contains, starts with and ends with, and loadHandler builds its LIKE
     * patterns from the same codes.
     */
    private void initArrays(ActionForm actionForm,PWSUser user)
    {
        CardUserForm form = (CardUserForm) actionForm;

        ArrayList<LabelValueBean> cardFilterList = new ArrayList<LabelValueBean>();
        cardFilterList.add(new LabelValueBean(FilterQuery.Operator.EQ.getSymbol(),FilterQuery.Operator.EQ.getIndex()));
        cardFilterList.add(new LabelValueBean(FilterQuery.Operator.GT.getSymbol(),FilterQuery.Operator.GT.getIndex()));
        cardFilterList.add(new LabelValueBean(FilterQuery.Operator.LT.getSymbol(),FilterQuery.Operator.LT.getIndex()));
        cardFilterList.add(new LabelValueBean(FilterQuery.Operator.GT_EQ.getSymbol(),FilterQuery.Operator.GT_EQ.getIndex()));
        cardFilterList.add(new LabelValueBean(FilterQuery.Operator.LT_EQ.getSymbol(),FilterQuery.Operator.LT_EQ.getIndex()));
        // Only the LIKE label goes through getTransText; the comparison symbols are shown as they
        // are.
        cardFilterList.add(new LabelValueBean(user.getTransText(FilterQuery.Operator.LIKE.getSymbol()), FilterQuery.Operator.LIKE.getIndex()));
        form.setCardFilterList(cardFilterList);



        ArrayList<LabelValueBean> holderFilterList = new ArrayList<LabelValueBean>();
        holderFilterList.add(new LabelValueBean(user.getTransText("содержит"),"1"));
        holderFilterList.add(new LabelValueBean(user.getTransText("начинается с"),"2"));
        holderFilterList.add(new LabelValueBean(user.getTransText("заканчивается на"),"3"));
        form.setHolderFilterList(holderFilterList);

        ArrayList<LabelValueBean> serviceFilterList = new ArrayList<LabelValueBean>();
        // The first service option, "-1", stands for several services; loadHandler then reads the
        // comma-separated srvList.
        serviceFilterList.add(new LabelValueBean(user.getTransText(FilterQuery.Operator.IN_LIST.getSymbol()), "-1"));

        // If loading the services fails, the error is logged and the list keeps only the
        // several-services option.
        try {
            List<PWSDictionaryEntry> services = PWSDictionary.getServiceOnClient(user);
            for (PWSDictionaryEntry pwsService:services){
                serviceFilterList.add(new LabelValueBean(pwsService.getName(), pwsService.getId()));
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        form.setServiceFilterList(serviceFilterList);

        ArrayList<LabelValueBean> balanceFilterList = new ArrayList<LabelValueBean>();

        balanceFilterList.add(new LabelValueBean(FilterQuery.Operator.EQ.getSymbol(),FilterQuery.Operator.EQ.getIndex()));
        balanceFilterList.add(new LabelValueBean(FilterQuery.Operator.GT.getSymbol(),FilterQuery.Operator.GT.getIndex()));
        balanceFilterList.add(new LabelValueBean(FilterQuery.Operator.LT.getSymbol(),FilterQuery.Operator.LT.getIndex()));
        balanceFilterList.add(new LabelValueBean(FilterQuery.Operator.GT_EQ.getSymbol(),FilterQuery.Operator.GT_EQ.getIndex()));
        balanceFilterList.add(new LabelValueBean(FilterQuery.Operator.LT_EQ.getSymbol(),FilterQuery.Operator.LT_EQ.getIndex()));
        form.setBalanceFilterList(balanceFilterList);

        ArrayList<LabelValueBean> limitFilterList = new ArrayList<LabelValueBean>();

        limitFilterList.add(new LabelValueBean(FilterQuery.Operator.EQ.getSymbol(),FilterQuery.Operator.EQ.getIndex()));
        limitFilterList.add(new LabelValueBean(FilterQuery.Operator.GT.getSymbol(),FilterQuery.Operator.GT.getIndex()));
        limitFilterList.add(new LabelValueBean(FilterQuery.Operator.LT.getSymbol(),FilterQuery.Operator.LT.getIndex()));
        limitFilterList.add(new LabelValueBean(FilterQuery.Operator.GT_EQ.getSymbol(),FilterQuery.Operator.GT_EQ.getIndex()));
        limitFilterList.add(new LabelValueBean(FilterQuery.Operator.LT_EQ.getSymbol(),FilterQuery.Operator.LT_EQ.getIndex()));
        form.setLimitFilterList(limitFilterList);

        ArrayList<LabelValueBean> stateFilterList= new ArrayList<LabelValueBean>();

        // If loading the states fails, the error is logged and the state list stays empty.
        try {
            // получаем возможные состояния карт
            List<PWSDictionaryEntry> cardStates = PWSDictionary.getCardState(user);

            for (PWSDictionaryEntry cardState:cardStates){
                stateFilterList.add(new LabelValueBean(user.getTransText(cardState.getName()),cardState.getId()));
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        form.setStateFilterList(stateFilterList);
    }

    @Override
    protected ActionForward loadPage(ActionMapping mapping,
                                     ActionForm actionForm,
                                     HttpServletRequest req,
                                     HttpServletResponse res)
            throws Exception {

        CardUserForm form = (CardUserForm) actionForm;

        PWSUser user = getUser(req);

        // ParamEncoder builds the same page parameter name that the displaytag table with id
        // "cardRow" puts in its paging links.
        fillData(form, req.getParameter(new ParamEncoder("cardRow").encodeParameterName(TableTagParameters.PARAMETER_PAGE)), form.getNumRows(), user.getFilteredCards());

        return mapping.getInputForward();
    }

    @Override
    protected ActionForward loadHandler(ActionMapping mapping,
                                        ActionForm actionForm,
                                        HttpServletRequest req,
                                        HttpServletResponse res)

            throws Exception {
        PWSUser user = getUser(req);
        CardUserForm form = (CardUserForm) actionForm;

        // заполняем данные для параметров запроса
        QueryParams params = new QueryParams(user.getlang_id(), user.getClientId());
        // получение критерия для фильтра
        int maxIndex = 2; // первые два параметра заняты языком и клиентом
        // Each optional criterion below adds one "?" placeholder and one QueryParam at position
        // maxIndex + 1, then increments maxIndex. For example, own-cards-only plus a card-number
        // filter binds positions 3 and 4. Parameters are therefore numbered in the order their
        // criteria are added.
        FilterQuery filterQuery = new FilterQuery("purses_on_cards");

        // Users limited to their own cards are restricted to their card holder id.
        if(user.accessOwnCardsOnly()){//только собственные карты
            filterQuery.addCriterion("c.card_holder_id", Operator.EQ, "?");

            String filterStr = user.getCardHolderId();
            QueryParam param = new QueryParam(maxIndex + 1, filterStr);
            maxIndex += 1;
            params.add(param);
        }

        String indexOp = form.getCardFilterID();
        Operator operCard = Operator.getByIndex(indexOp);
        // The card-number criterion is skipped when the operator index maps to NULL_OP or the text
        // is blank.
        if (operCard != Operator.NULL_OP && !form.getCardFilter().trim().isEmpty()) {

            filterQuery.addCriterion("c.card_number", operCard, "?");

            String filterStr = form.getCardFilter().trim();

            if (operCard == Operator.LIKE) {
                // For LIKE the text is wrapped as a contains pattern: "1234" becomes "%1234%".
                filterStr = "%" +filterStr + "%";
            }

            QueryParam param = new QueryParam(maxIndex + 1, filterStr);
            maxIndex += 1;
            params.add(param);
        }

        String indexOpHold = form.getHolderFilterID();


        // Holder code "0" means no holder filter. With any other code, empty text filters for a
        // missing holder name through IS NULL and binds no parameter.
        if (!indexOpHold.equals("0")) {

            String filterStr = form.getHolderFilter().trim();
            if (filterStr.isEmpty())
                filterQuery.addCriterion("ch.card_holder_name", Operator.IS_NULL, "");
            else {
                filterQuery.addCriterion("ch.card_holder_name", Operator.LIKE, "?");
                // Code 1 gives "%abc%", 2 gives "abc%" and 3 gives "%abc". Any other code binds
                // the text unchanged.
                if (indexOpHold.equals("1"))
                    filterStr = "%" + filterStr + "%";
                if (indexOpHold.equals("2"))
                    filterStr = filterStr + "%";
                if (indexOpHold.equals("3"))
                    filterStr = "%" + filterStr;

                QueryParam param = new QueryParam(maxIndex + 1, filterStr);
                maxIndex += 1;
                params.add(param);
            }
        }
        // Service, balance and limit criteria go into a separate purse query, which is later added
        // to the card query as an EXISTS criterion. Its parameters are numbered here, before the
        // state parameter, in step with where that criterion is added.
        FilterQuery purseFilterQuery = new FilterQuery("filter_purses");

        String srvList = "";
        String indexOpServ = form.getServiceFilterID();
        // Service code "0" means no service filter, "-1" means a list of services, and any other
        // value is parsed as a single id. A non-numeric value throws NumberFormatException.
        if (!indexOpServ.equals("0")) {//есть описание услуги
            if(!indexOpServ.equals("-1")) {//выбрана одна услуга
                purseFilterQuery.addCriterion("prs.service_id_web", Operator.EQ, "?");

                int serviceId = Integer.parseInt(indexOpServ);
                QueryParam param = new QueryParam(maxIndex + 1, serviceId);
                maxIndex += 1;
                params.add(param);
            }else {//выбрано несколько услуг
                srvList = form.getSrvList();
                // список вставляется в текст запроса, поэтому допускаются только числа через запятую
                if(!srvList.equals("") && srvList.matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*")) {
                    purseFilterQuery.addCriterion("prs.service_id_web", Operator.IN_LIST, srvList);
                }



            }

        }
        String indexOpBalance = form.getBalanceFilterID();
        Operator operBalance = Operator.getByIndex(indexOpBalance);
        if (operBalance != Operator.NULL_OP && !form.getBalanceFilter().trim().isEmpty()) {
            String filterStr = form.getBalanceFilter().trim();
            // A decimal comma is accepted: "12,5" becomes 12.5. Text that is still not a number
            // makes BigDecimal throw NumberFormatException.
            filterStr = filterStr.replace(",", ".");
            BigDecimal filterDecimal = new BigDecimal(filterStr);
            purseFilterQuery.addCriterion("prs.balance", operBalance, "?");
            QueryParam param = new QueryParam(maxIndex + 1, filterDecimal);
            maxIndex += 1;
            params.add(param);
        }

        String indexOpLimit = form.getLimitFilterID();
        Operator operLimit = Operator.getByIndex(indexOpLimit);
        if (operLimit != Operator.NULL_OP && !form.getLimitFilter().trim().isEmpty()) {
            String filterLimitStr = form.getLimitFilter().trim();
            // The limit filter uses the same comma handling and parsing as the balance filter.
            filterLimitStr = filterLimitStr.replace(",", ".");
            BigDecimal filterLimitDecimal = new BigDecimal(filterLimitStr);
            purseFilterQuery.addCriterion("prs.quota", operLimit, "?");
            QueryParam paramLimit = new QueryParam(maxIndex + 1, filterLimitDecimal);
            maxIndex += 1;
            params.add(paramLimit);
        }
        // The EXISTS criterion is added even when no purse criterion was set.
        filterQuery.addCriterion(purseFilterQuery.getFilterQuery().getQueryText(), Operator.EXISTS, "");


        String indexOpState = form.getStateFilterID();
        // State code "0" means no state filter; otherwise the code is parsed as the state number.
        if (!indexOpState.equals("0")) {

            filterQuery.addCriterion("c.cardstate_number", Operator.EQ, "? ");

            int cardStateNumber = Integer.parseInt(indexOpState);
            QueryParam param = new QueryParam(maxIndex + 1, cardStateNumber);
            maxIndex += 1;
            params.add(param);
        }

        // запросим сортировку по умолчанию (указываем поле с префиксом p)

        QueryOrder queryOrder = new QueryOrder("c.card_number, p.service_id_web");

        params.setOrder(queryOrder);

        // The query and its parameters are stored on the user, and getFilteredCards returns the
        // result that fillData and later loadPage calls page through.
        user.setFilteredCards(filterQuery.getFilterQuery(), params);

        fillData(form, req.getParameter(new ParamEncoder("cardRow").encodeParameterName(TableTagParameters.PARAMETER_PAGE)), form.getNumRows(), user.getFilteredCards());

        return mapping.getInputForward();
    }



    /**
     * Puts the slice for the selected page on the form. Page 3 with 20 rows gives firstRec 40 and
     * lastRec 60. lastRec is clipped to the list size for the final page, a page past the end
     * (after a narrower filter) means the last page, and a missing page number means page 1.
     */
    private void fillData(CardUserForm form, String selectedPageNum, int numRows, List<PWSCardUser> cardsList) {
        if (selectedPageNum == null) selectedPageNum = "1";

        int firstRec = (Integer.parseInt(selectedPageNum) - 1) * numRows;
        // For example, with 45 rows and 20 per page, page 5 gives firstRec 80, which is past the
        // end; it becomes 44 / 20 * 20 = 40, the last page. An empty list gives firstRec 0 and an
        // empty page.
        if (firstRec >= cardsList.size()) firstRec = Math.max(cardsList.size() - 1, 0) / numRows * numRows;
        int lastRec = firstRec + numRows;
        if (lastRec >= cardsList.size())
            lastRec = cardsList.size();

        // subList returns a view backed by cardsList, not a copy.
        form.setCardsListForPage(cardsList.subList(firstRec, lastRec));
    }
}
