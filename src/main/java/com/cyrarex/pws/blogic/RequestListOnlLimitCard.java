package com.cyrarex.pws.blogic;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's online limit-change requests of this session, kept in memory.
 */
public class RequestListOnlLimitCard {

    private List<RequestOnlLimitCard> requestList = new ArrayList<RequestOnlLimitCard>();

    /**
     * The requests not yet sent, as a new list.
     */
    public List<RequestOnlLimitCard> getNotSendRequestList() {
        List<RequestOnlLimitCard> notSend = new ArrayList<RequestOnlLimitCard>();
        for (RequestOnlLimitCard request : requestList) {
            if (request.getSendStatus() == 0) {
                notSend.add(request);
            }
        }
        return notSend;
    }
}
