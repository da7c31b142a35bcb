package com.cyrarex.pws.blogic;

/**
 * One card state of the user's cards and how many cards are in it.
 */
public class PWSCardStat {

    private String stateId;
    private String stateName;
    private int cardCount;

    public PWSCardStat(String stateId, String stateName, int cardCount) {
        this.stateId = stateId;
        this.stateName = stateName;
        this.cardCount = cardCount;
    }

    public String getStateId() {
        return stateId;
    }

    /**
     * The state name in the user's language.
     */
    public String getStateName() {
        return stateName;
    }

    public int getCardCount() {
        return cardCount;
    }
}
