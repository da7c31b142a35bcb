/*
 * Holds one request to block a lost card and loads the client's lost-card requests through the
 * requests_lost_card query. Both static getters go through one private load, which passes the
 * client id and either null or the user's holder id. Each row gives one object. Its comment is
 * passed through getUTFText, and its state and send status are both set from request_state_id.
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
 * A request to block a lost card.
 */
public class PWSRequestLostCard extends BLObject {

    private String id;
    private String cardNum;
    private Date created;
    /**
     * The comment as getUTFText returned it from lost_comment.
     */
    private String comment;
    private int stateId;
    private int sendStatus;

    /**
     * stateId is the request state; sendOC is the send status: 0 not sent, 1 sent.
     */
    public PWSRequestLostCard(String id, String cardNum, Date created, String comment, int stateId, int sendOC) {
        this.id = id;
        this.cardNum = cardNum;
        this.created = created;
        this.comment = comment;
        this.stateId = stateId;
        // When load builds the object, sendStatus starts equal to stateId; it may then change
        // through setSendStatus, while stateId has no setter.
        this.sendStatus = sendOC;
    }

    public String getId() {
        return id;
    }

    public String getCardNum() {
        return cardNum;
    }

    public Date getCreated() {
        return created;
    }

    public String getComment() {
        return comment;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * The client's lost-card requests not yet sent or sent (states 0 and 1).
     */
    public static List<PWSRequestLostCard> getRequestsLostCard(PWSUser user) throws Exception {
        // A null holder id selects the requests of every card of the client.
        return load(user, null);
    }

    /**
     * The same, only for the cards of the user's own holder.
     */
    public static List<PWSRequestLostCard> getRequestsLostCardOwn(PWSUser user) throws Exception {
        // getCardHolderId fills the second query parameter, which getRequestsLostCard leaves null.
        return load(user, user.getCardHolderId());
    }

    private static List<PWSRequestLostCard> load(PWSUser user, String holderId) throws Exception {
        // The user given after the builder is handed to each buildObject call, whose own user
        // parameter hides the outer one.
        return DBMSUtilities.buildListWithUser(PWSUtilities.getQueryRepository().getQuery("requests_lost_card"),
                new QueryParams(user.getClientId(), holderId),
                new ObjectBuilderWithUser<PWSRequestLostCard>() {
                    public PWSRequestLostCard buildObject(ResultSet rs, PWSUser user) throws Exception {
                        // The state is read once and used for both the state and the send status,
                        // so a row with state 0, for example, yields an unsent request.
                        int state = rs.getInt("request_state_id");
                        // the comment is stored as TaskToSend.setUTFText wrote it
                        return new PWSRequestLostCard(
                                rs.getString("id"),
                                rs.getString("card_number"),
                                rs.getTimestamp("created"),
                                getUTFText(rs.getString("lost_comment"), 0),
                                state,
                                state);
                    }
                }, user);
    }
}
