/*
 * Holds one recharge or debit request for a card's purse. Requests of both kinds load through the
 * single requests_dr_dd query. The two static getters share a private load that passes the client
 * id with either null or the user's holder id, once for each pair of placeholders the query
 * expects. For each row, buildObject turns type_oper into a translated operation name, keeps the
 * raw type for getTypeOper and getChangeType, and takes the send status from request_state_id.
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
 * A recharge (DR, typeOper 1) or debit (DD, typeOper 2) request for a card's purse.
 */
public class PWSRequestDR extends BLObject {

    private String id;
    private String cardNum;
    private String serviceName;
    private double amount;
    private Date created;
    private String nameOper;
    private int typeOper;
    private String cardholderName;
    private boolean isCurrency;
    private String serviceId;
    private int sendStatus;

    /**
     * sendOC is the send status: 0 not sent, 1 sent.
     */
    public PWSRequestDR(String id, String cardNum, String serviceName, Double amount, Date created, String nameOper,
                        int typeOper, String cardholderName, boolean isCurrency, String serviceId, int sendOC) {
        this.id = id;
        this.cardNum = cardNum;
        this.serviceName = serviceName;
        // amount is unboxed here, so the Double must not be null; load passes the result of
        // getDouble, which is never null and is 0 for an SQL NULL.
        this.amount = amount;
        this.created = created;
        // nameOper is the translated operation label built in load, not a column value.
        this.nameOper = nameOper;
        this.typeOper = typeOper;
        this.cardholderName = cardholderName;
        this.isCurrency = isCurrency;
        this.serviceId = serviceId;
        this.sendStatus = sendOC;
    }

    public String getId() {
        return id;
    }

    public String getCardNum() {
        return cardNum;
    }

    public int getTypeOper() {
        return typeOper;
    }

    /**
     * "1" for a recharge, "2" for a debit.
     */
    public String getChangeType() {
        // The type is turned into text with no mapping, so a stored 2 gives "2" and any other
        // value comes out as its own digits.
        return String.valueOf(typeOper);
    }

    public String getServiceID() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public double getAmount() {
        return amount;
    }

    public boolean getIsCurrency() {
        return isCurrency;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    /**
     * The client's DR and DD requests not yet sent or sent (states 0 and 1).
     */
    public static List<PWSRequestDR> getRequestsDRtoSend(PWSUser user) throws Exception {
        // A null holder id selects the requests of every card of the client.
        return load(user, null);
    }

    /**
     * The same, only for the cards of the user's own holder.
     */
    public static List<PWSRequestDR> getRequestsDRtoSendOwn(PWSUser user) throws Exception {
        // Runs the same query as getRequestsDRtoSend, with the holder id in place of null.
        return load(user, user.getCardHolderId());
    }

    private static List<PWSRequestDR> load(PWSUser user, String holderId) throws Exception {
        // The client and holder pair appears twice and in that order, so changing the query's
        // placeholders means changing this list too.
        return DBMSUtilities.buildListWithUser(PWSUtilities.getQueryRepository().getQuery("requests_dr_dd"),
                new QueryParams(user.getClientId(), holderId, user.getClientId(), holderId),
                new ObjectBuilderWithUser<PWSRequestDR>() {
                    public PWSRequestDR buildObject(ResultSet rs, PWSUser user) throws Exception {
                        // type_oper is read once: the value 1 picks the first abbreviation key for
                        // getTransText, every other value picks the second, and the raw number is
                        // kept as typeOper.
                        int typeOper = rs.getInt("type_oper");
                        return new PWSRequestDR(
                                rs.getString("id"),
                                rs.getString("card_number"),
                                rs.getString("service_name"),
                                rs.getDouble("amount"),
                                rs.getTimestamp("created"),
                                user.getTransText(typeOper == 1 ? "ОП" : "ОС"),
                                typeOper,
                                rs.getString("card_holder_name"),
                                rs.getBoolean("is_currency"),
                                rs.getString("service_id_web"),
                                rs.getInt("request_state_id"));
                    }
                }, user);
    }
}
