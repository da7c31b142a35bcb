/*
 * Holds one request to change a card's holder name and loads the client's requests through the
 * requests_ch_holder query. Both static getters share one private load, which passes the client id
 * and either null or the user's holder id. That lets the same query serve the whole client and the
 * own-cards view. Each row becomes one object whose state and send status both come from
 * request_state_id; setSendStatus can later change the send status without touching stateId.
 */
package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilderWithUser;
import com.utils.common5.dbms.QueryParams;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

/**
 * A request to change the holder name of a card.
 */
public class PWSRequestChHolder extends BLObject {

    private String id;
    private String cardNum;
    /**
     * Both holder names are kept as getUTFText returned them in load.
     */
    private String newHolderName;
    private String oldHolderName;
    private Date created;
    private int stateId;
    private int sendStatus;

    /**
     * stateId is the request state; sendOC is the send status: 0 not sent, 1 sent.
     */
    public PWSRequestChHolder(String id, String cardNum, String newHolderName, String oldHolderName, Date created,
                              int stateId, int sendOC) {
        this.id = id;
        this.cardNum = cardNum;
        this.newHolderName = newHolderName;
        this.oldHolderName = oldHolderName;
        this.created = created;
        this.stateId = stateId;
        // After construction, sendStatus may change through setSendStatus, while stateId keeps the
        // value given here, since it has no setter.
        this.sendStatus = sendOC;
    }

    public String getId() {
        return id;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * The client's holder-change requests not yet sent or sent (states 0 and 1).
     */
    public static List<PWSRequestChHolder> getRequestsChHolder(PWSUser user) throws Exception {
        // A null holder id selects the requests of every card of the client.
        return load(user, null);
    }

    /**
     * The same, only for the cards of the user's own holder.
     */
    public static List<PWSRequestChHolder> getRequestsChHolderOwn(PWSUser user) throws Exception {
        // getCardHolderId supplies the second query parameter, where getRequestsChHolder passes
        // null.
        return load(user, user.getCardHolderId());
    }

    private static List<PWSRequestChHolder> load(PWSUser user, String holderId) throws Exception {
        // The user given after the builder is handed to each buildObject call, whose own user
        // parameter hides the outer one.
        return DBMSUtilities.buildListWithUser(PWSUtilities.getQueryRepository().getQuery("requests_ch_holder"),
                new QueryParams(user.getClientId(), holderId),
                new ObjectBuilderWithUser<PWSRequestChHolder>() {
                    public PWSRequestChHolder buildObject(ResultSet rs, PWSUser user) throws Exception {
                        // The state is read once and passed twice, as stateId and as the send
                        // status, so a new object has both equal: a row with state 1, for example,
                        // gives a sent request.
                        int state = rs.getInt("request_state_id");
                        // the names are stored as TaskToSend.setUTFText wrote them
                        return new PWSRequestChHolder(
                                rs.getString("id"),
                                rs.getString("card_number"),
                                getUTFText(rs.getString("card_holder_name"), 0),
                                getUTFText(rs.getString("old_holder_name"), 0),
                                rs.getTimestamp("created"),
                                state,
                                state);
                    }
                }, user);
    }
}
