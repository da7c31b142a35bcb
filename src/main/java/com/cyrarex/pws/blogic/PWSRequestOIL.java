/*
 * Holds one OIL request for a card's purse, with its value, the purse's quota and the OIL date.
 * The client's requests load through the requests_oil query. The two static getters share a
 * private load that passes the client id and either null or the user's holder id. No separate
 * state field is kept: request_state_id becomes the send status, which setSendStatus can change
 * later.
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
 * A request to the Deal centre (OIL) for a card's purse.
 */
public class PWSRequestOIL extends BLObject {

    private String id;
    private String cardNum;
    private String serviceName;
    /**
     * The request's value from oil_value; it is 0 when the column is NULL, since getDouble returns
     * 0 then.
     */
    private double value;
    private Date created;
    private double quota;
    private String cardholderName;
    /**
     * Read with getTimestamp, so it carries the time of day as well as the date, and it is null
     * when date_oil is NULL.
     */
    private Date dateOIL;
    /**
     * Read with getBoolean, so a NULL column gives false.
     */
    private boolean isCurrency;
    private int sendStatus;

    /**
     * sendOC is the send status: 0 not sent, 1 sent.
     */
    public PWSRequestOIL(String id, String cardNum, String serviceName, double value, Date created, double quota,
                         String cardholderName, Date dateOIL, boolean isCurrency, int sendOC) {
        this.id = id;
        this.cardNum = cardNum;
        this.serviceName = serviceName;
        this.value = value;
        this.created = created;
        this.quota = quota;
        this.cardholderName = cardholderName;
        this.dateOIL = dateOIL;
        this.isCurrency = isCurrency;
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
     * The client's OIL requests not yet sent or sent (states 0 and 1).
     */
    public static List<PWSRequestOIL> getRequestsOILtoSend(PWSUser user) throws Exception {
        // A null holder id selects the requests of every card of the client.
        return load(user, null);
    }

    /**
     * The same, only for the cards of the user's own holder.
     */
    public static List<PWSRequestOIL> getRequestsOILtoSendOwn(PWSUser user) throws Exception {
        // getCardHolderId fills the second query parameter in place of null.
        return load(user, user.getCardHolderId());
    }

    private static List<PWSRequestOIL> load(PWSUser user, String holderId) throws Exception {
        // The builder's user parameter hides the outer user; each call receives the user passed
        // after the builder.
        return DBMSUtilities.buildListWithUser(PWSUtilities.getQueryRepository().getQuery("requests_oil"),
                new QueryParams(user.getClientId(), holderId),
                new ObjectBuilderWithUser<PWSRequestOIL>() {
                    public PWSRequestOIL buildObject(ResultSet rs, PWSUser user) throws Exception {
                        // Columns are read by name, so the order of the select does not matter,
                        // but each name must exist in the result of requests_oil.
                        return new PWSRequestOIL(
                                rs.getString("id"),
                                rs.getString("card_number"),
                                rs.getString("service_name"),
                                rs.getDouble("oil_value"),
                                rs.getTimestamp("created"),
                                rs.getDouble("quota"),
                                rs.getString("card_holder_name"),
                                rs.getTimestamp("date_oil"),
                                rs.getBoolean("is_currency"),
                                rs.getInt("request_state_id"));
                    }
                }, user);
    }
}
