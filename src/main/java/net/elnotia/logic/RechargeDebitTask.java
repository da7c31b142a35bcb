/*
 * Holds the data of one request to move money on a card's purse: who asks, which client, card
 * holder, card and service it concerns, the amount, a send flag and the operation. Subclasses such
 * as RechargeTask implement validate, which looks up the purse, card and account and returns a
 * status code, and save, which stores the request through a stored procedure and returns its new
 * id. save does not run validate itself. All fields can be changed through setters at any time
 * before save.
 */
package net.elnotia.logic;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Класс для создания заявок на зачисление и списание денег со счета
 */
public abstract class RechargeDebitTask {
    /**
     * RechargeTask and DebitTask always pass this as sendOC, and save forwards it as p_send_oc.
     */
    public static final int SEND_IMMEDIATE = 1; //Передавать сразу в ЛНР, если в ЛНР есть ОЧ

    /**
     * save returns this when the request was not stored.
     */
    public static final int ERR_ID = -1;
    /**
     * Static and protected, so one logger, named after the base class, serves every subclass;
     * RechargeTask.save writes its debug and error lines here.
     */
    protected static Log log = LogFactory.getLog(RechargeDebitTask.class);

    private String userID;
    private String clientID;
    /**
     * RechargeTask.validate uses this for the card lookup, but RechargeTask.save does not pass it
     * to the procedure.
     */
    private String cardHolderId;
    private String cardNumber;
    private String serviceID;
    private BigDecimal value;
    private int sendOC;
    private Operation operation;

    /**
     * Values are stored without checks. A null value makes RechargeTask.validate throw
     * NullPointerException at its first amount test.
     */
    protected RechargeDebitTask(String userID, String clientID, String cardHolderId, String cardNumber, String serviceID, BigDecimal value, int sendOC, Operation operation) {
        this.userID = userID;
        this.clientID = clientID;
        this.cardHolderId = cardHolderId;
        this.cardNumber = cardNumber;
        this.serviceID = serviceID;
        this.value = value;
        this.sendOC = sendOC;
        this.operation = operation;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getCardHolderId() {
        return cardHolderId;
    }

    public void setCardHolderId(String cardHolderId) {
        this.cardHolderId = cardHolderId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public int getSendOC() {
        return sendOC;
    }

    /**
     * Overrides the value fixed by the subclass constructor; save forwards whatever is set here.
     */
    public void setSendOC(int sendOC) {
        this.sendOC = sendOC;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    /**
     * Returns a status code. RechargeTask uses 200 for a request that passed every check and
     * another code otherwise.
     */
    @SuppressWarnings({"ProhibitedExceptionDeclared"})
    public abstract int validate (PWSUser user, String schemaDB) throws NamingException, SQLException;
    /**
     * RechargeTask catches every exception here, rolls back, logs and returns ERR_ID instead of
     * throwing.
     */
    public abstract int save(String schemaDB);


    @Override
    public String toString() {
        // cardHolderId is left out, so the debug line written before the procedure call does not
        // show it.
        return "RechargeDebitTask{" +
                "userID='" + userID + '\'' +
                ", clientID='" + clientID + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", serviceID='" + serviceID + '\'' +
                ", value=" + value +
                ", sendOC=" + sendOC +
                ", operation=" + operation +
                '}';
    }
}
