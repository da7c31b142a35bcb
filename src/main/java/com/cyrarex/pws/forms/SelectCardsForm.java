/*
 * Holds the state of a card selection page across requests: a card filter with its option list,
 * the cards shown, page numbers for the found and selected lists, rows per page, and the selected
 * cards. The selected cards are also kept as a comma-separated id string.
 * updateSelectedCardsAsString rebuilds that string from the list, and getSelectedCardsAsStrings
 * cuts it into chunks. reset clears the filter, paging and id string only when the request has
 * allCards=true, so otherwise they persist.
 */
package com.cyrarex.pws.forms;

import com.cyrarex.pws.blogic.PWSCard;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class SelectCardsForm extends ActionForm {
	protected Log log = LogFactory.getLog(getClass());

	private ArrayList<LabelValueBean> cardFilterList;

	private String cardFilterID = "0";
	private String cardFilter="";

	private List<PWSCard> cardsForDisplay = new ArrayList<PWSCard>();

	private int numRows=20;
	private List<PWSCard> selectedCards = new ArrayList<PWSCard>();

	private int pageNumFound=1;
	private int pageNumSelected=1;

    private String selectedCardsAsString="";
	/**
	 * Struts calls reset before it copies request parameters into the form, so any submitted value
	 * still overrides what is set here.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {

		// Paging, filter and selected ids are cleared only when allCards=true. Otherwise they keep
		// their values between requests. selectedCards, cardsForDisplay and numRows are never
		// reset here.
		boolean allCards = Boolean.parseBoolean(request.getParameter("allCards"));

		if (allCards) {

			pageNumFound=1;
			pageNumSelected=1;
			cardFilterID = "0";
			cardFilter = "";
            selectedCardsAsString = "";	
		}
					
	}
	
	public int getPageNumFound() {
		return pageNumFound;
	}
	public void setPageNumFound(int pageNumFound) {
		this.pageNumFound = pageNumFound;
	}
	public int getPageNumSelected() {
		return pageNumSelected;
	}
	public void setPageNumSelected(int pageNumSelected) {
		this.pageNumSelected = pageNumSelected;
	}

	public List<PWSCard> getSelectedCards() {
		return selectedCards;
	}
	/**
	 * Keeps the caller's list itself rather than a copy. The id string is not refreshed until
	 * updateSelectedCardsAsString runs.
	 */
	public void setSelectedCards(List<PWSCard> selectedCards) {
		this.selectedCards = selectedCards;
	}
	public int getNumRows() {
		return numRows;
	}

	public void setNumRows(int numRows) {
		this.numRows = numRows;
	}
	public String getCardFilter() {
		return cardFilter;
	}
	public void setCardFilter(String value) {
		cardFilter = value;
	}

	public String getCardFilterID() {
		return cardFilterID;
	}
	public void setCardFilterID(String value) {
		cardFilterID = value;
	}

	public ArrayList<LabelValueBean> getCardFilterList() {
		return cardFilterList;
	}

	public void setCardFilterList(ArrayList<LabelValueBean> value) {
		cardFilterList = value;
	}
	public List<PWSCard> getCardsForDisplay() {
		return cardsForDisplay;
	}
	public void setCardsForDisplay(List<PWSCard> cards) {
        cardsForDisplay = cards;
	}

    // Splits the selected card ids into comma-separated chunks of at most 800 ids
    public ArrayList<String> getSelectedCardsAsStrings() {
        ArrayList<String> res=new ArrayList<String>();
        String[] list=selectedCardsAsString.split(",");
        int maxSize=800;
        // The number of chunks is rounded up. For example, 1700 ids give ceil(1700/800) = 3
        // chunks, covering ids 0-799, 800-1599 and 1600-1699. An empty id string still splits into
        // one empty element, so the result then holds one empty string rather than nothing.
        int resSize=(int)Math.ceil(list.length/(double)maxSize);
        for (int j=0;j<resSize;j++){
            StringBuilder SB = new StringBuilder();
            int firstInd=j*maxSize;
            int lastInd=Math.min((j+1)*maxSize,list.length);
            for (int i = firstInd; i < lastInd; i++) {
                // A comma is added only once the builder holds text, so a chunk never starts with
                // a comma.
                if (!SB.toString().isEmpty()) {SB.append(",");}
                SB.append(list[i]);
            }
            res.add( SB.toString());
            SB = null;
        }
        return res;
    }

    public String getSelectedCardsAsString() {
        return selectedCardsAsString;
    }


    public void setSelectedCardsAsString(String value) {
        selectedCardsAsString=value;
    }
    /**
     * This must be called after selectedCards changes, or the id string used by
     * getSelectedCardsAsStrings will be out of date. An empty list yields "".
     */
    public void updateSelectedCardsAsString(){
        StringBuilder SB = new StringBuilder();
        for (int i = 0; i < selectedCards.size(); i++) {
            // The same join rule applies here, so cards with ids 5 and 7 give "5,7".
            if (!SB.toString().isEmpty()) {SB.append(",");}
            SB.append(selectedCards.get(i).getId());
        }
        selectedCardsAsString= SB.toString();
    }
}
