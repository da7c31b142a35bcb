/*
 * Holds the card list page's state as Struts form properties: each filter as an option id with its
 * text value, the option lists that fill the drop-downs, the page size, the cards of the current
 * page and the per-state card counts. Every property is a plain get/set pair with no validation.
 * The fields start non-null (empty strings, empty lists, ten rows), so a page drawn before any
 * filter is applied reads no nulls.
 */
package com.cyrarex.pws.forms;

import com.cyrarex.pws.blogic.PWSCardStat;
import com.cyrarex.pws.blogic.PWSCardUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;
import org.apache.struts.util.LabelValueBean;

/**
 * The card list's filter (each "...FilterID" is an option value, "0" for none), its drop-down
 * lists, the page size and the cards of the page shown. Kept in the session, so the filter stays
 * as the user set it while paging.
 */
public class CardUserForm extends ActionForm {

    /**
     * Paired with cardFilter: the id picks the option, the text holds the value entered for it;
     * the holder, balance and limit filters pair the same way.
     */
    private String cardFilterID = "0";
    private String cardFilter = "";
    private String holderFilterID = "0";
    private String holderFilter = "";
    /**
     * The service filter takes its values from srvList rather than a text field of its own.
     */
    private String serviceFilterID = "0";
    private String srvList = "";
    private String balanceFilterID = "0";
    private String balanceFilter = "";
    private String limitFilterID = "0";
    private String limitFilter = "";
    /**
     * The state filter has no text partner; the option id alone carries the choice.
     */
    private String stateFilterID = "0";
    /**
     * Ten cards per page until the user picks another size.
     */
    private int numRows = 10;

    /**
     * Drop-down options as label/value pairs; each setter replaces the whole list, so a form kept
     * in the session shows whichever list was set last.
     */
    private ArrayList<LabelValueBean> cardFilterList = new ArrayList<LabelValueBean>();
    private ArrayList<LabelValueBean> holderFilterList = new ArrayList<LabelValueBean>();
    private ArrayList<LabelValueBean> serviceFilterList = new ArrayList<LabelValueBean>();
    private ArrayList<LabelValueBean> balanceFilterList = new ArrayList<LabelValueBean>();
    private ArrayList<LabelValueBean> limitFilterList = new ArrayList<LabelValueBean>();
    private ArrayList<LabelValueBean> stateFilterList = new ArrayList<LabelValueBean>();

    /**
     * Starts empty so the page can render with no rows before the first search.
     */
    private List<PWSCardUser> cardsListForPage = new ArrayList<PWSCardUser>();
    /**
     * Declared as ArrayList like the option lists, while cardsListForPage accepts any List.
     */
    private ArrayList<PWSCardStat> cardstats = new ArrayList<PWSCardStat>();

    public String getCardFilterID() {
        return cardFilterID;
    }

    /**
     * Any string is accepted; nothing here checks it against the values in cardFilterList.
     */
    public void setCardFilterID(String cardFilterID) {
        this.cardFilterID = cardFilterID;
    }

    public String getCardFilter() {
        return cardFilter;
    }

    public void setCardFilter(String cardFilter) {
        this.cardFilter = cardFilter;
    }

    public String getHolderFilterID() {
        return holderFilterID;
    }

    public void setHolderFilterID(String holderFilterID) {
        this.holderFilterID = holderFilterID;
    }

    public String getHolderFilter() {
        return holderFilter;
    }

    public void setHolderFilter(String holderFilter) {
        this.holderFilter = holderFilter;
    }

    public String getServiceFilterID() {
        return serviceFilterID;
    }

    public void setServiceFilterID(String serviceFilterID) {
        this.serviceFilterID = serviceFilterID;
    }

    /**
     * Comma-separated service ids, used when serviceFilterID is "-1".
     */
    public String getSrvList() {
        return srvList;
    }

    public void setSrvList(String srvList) {
        this.srvList = srvList;
    }

    public String getBalanceFilterID() {
        return balanceFilterID;
    }

    public void setBalanceFilterID(String balanceFilterID) {
        this.balanceFilterID = balanceFilterID;
    }

    public String getBalanceFilter() {
        return balanceFilter;
    }

    public void setBalanceFilter(String balanceFilter) {
        this.balanceFilter = balanceFilter;
    }

    public String getLimitFilterID() {
        return limitFilterID;
    }

    public void setLimitFilterID(String limitFilterID) {
        this.limitFilterID = limitFilterID;
    }

    public String getLimitFilter() {
        return limitFilter;
    }

    public void setLimitFilter(String limitFilter) {
        this.limitFilter = limitFilter;
    }

    public String getStateFilterID() {
        return stateFilterID;
    }

    public void setStateFilterID(String stateFilterID) {
        this.stateFilterID = stateFilterID;
    }

    /**
     * Cards per page.
     */
    public int getNumRows() {
        return numRows;
    }

    /**
     * No range check: zero or a negative count is stored as given.
     */
    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    public ArrayList<LabelValueBean> getCardFilterList() {
        return cardFilterList;
    }

    public void setCardFilterList(ArrayList<LabelValueBean> cardFilterList) {
        this.cardFilterList = cardFilterList;
    }

    public ArrayList<LabelValueBean> getHolderFilterList() {
        return holderFilterList;
    }

    public void setHolderFilterList(ArrayList<LabelValueBean> holderFilterList) {
        this.holderFilterList = holderFilterList;
    }

    public ArrayList<LabelValueBean> getServiceFilterList() {
        return serviceFilterList;
    }

    public void setServiceFilterList(ArrayList<LabelValueBean> serviceFilterList) {
        this.serviceFilterList = serviceFilterList;
    }

    public ArrayList<LabelValueBean> getBalanceFilterList() {
        return balanceFilterList;
    }

    public void setBalanceFilterList(ArrayList<LabelValueBean> balanceFilterList) {
        this.balanceFilterList = balanceFilterList;
    }

    public ArrayList<LabelValueBean> getLimitFilterList() {
        return limitFilterList;
    }

    public void setLimitFilterList(ArrayList<LabelValueBean> limitFilterList) {
        this.limitFilterList = limitFilterList;
    }

    public ArrayList<LabelValueBean> getStateFilterList() {
        return stateFilterList;
    }

    public void setStateFilterList(ArrayList<LabelValueBean> stateFilterList) {
        this.stateFilterList = stateFilterList;
    }

    /**
     * The cards of the page shown.
     */
    public List<PWSCardUser> getCardsListForPage() {
        return cardsListForPage;
    }

    /**
     * Stores the caller's list itself, so later edits to that list show on the page.
     */
    public void setCardsListForPage(List<PWSCardUser> cardsListForPage) {
        this.cardsListForPage = cardsListForPage;
    }

    /**
     * The user's card count per card state.
     */
    public ArrayList<PWSCardStat> getCardstats() {
        return cardstats;
    }

    public void setCardstats(ArrayList<PWSCardStat> cardstats) {
        this.cardstats = cardstats;
    }
}
