/*
 * Carries the card picker's state between request and page: the kind of card to list, the chosen
 * filter option and its text, the filter choices and the cards found. Struts sets the inputs
 * through the setters by property name. Nothing here checks that filterType is 0, 1 or 2.
 */
package com.cyrarex.pws.forms;

import com.cyrarex.pws.blogic.PWSCard;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;
import org.apache.struts.util.LabelValueBean;

/**
 * The card picker: which cards (filterType 0 work cards, 1 cards with an electronic purse,
 * 2 online cards), the number filter and the cards found.
 */
public class SelectCardForm extends ActionForm {

    private int filterType = 0;
    private String cardFilterID = "0";
    private String cardFilter = "";
    /**
     * Both lists start empty rather than null, so they can be iterated before any search. A setter
     * can still replace them with null.
     */
    private ArrayList<LabelValueBean> cardFilterList = new ArrayList<LabelValueBean>();
    private List<PWSCard> cardsForDisplay = new ArrayList<PWSCard>();

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public String getCardFilterID() {
        return cardFilterID;
    }

    public void setCardFilterID(String cardFilterID) {
        this.cardFilterID = cardFilterID;
    }

    public String getCardFilter() {
        return cardFilter;
    }

    public void setCardFilter(String cardFilter) {
        this.cardFilter = cardFilter;
    }

    public ArrayList<LabelValueBean> getCardFilterList() {
        return cardFilterList;
    }

    public void setCardFilterList(ArrayList<LabelValueBean> cardFilterList) {
        this.cardFilterList = cardFilterList;
    }

    public List<PWSCard> getCardsForDisplay() {
        return cardsForDisplay;
    }

    public void setCardsForDisplay(List<PWSCard> cardsForDisplay) {
        this.cardsForDisplay = cardsForDisplay;
    }
}
