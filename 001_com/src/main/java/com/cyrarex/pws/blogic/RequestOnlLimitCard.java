package com.cyrarex.pws.blogic;

/**
 * A request to change the online limits of a card.
 */
public class RequestOnlLimitCard {

    private int sendStatus;

    /**
     * 0 not sent, 1 sent.
     */
    public int getSendStatus() {
        return sendStatus;
    }
}
