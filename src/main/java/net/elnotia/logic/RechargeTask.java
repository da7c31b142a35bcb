/*
 * Validates and stores a request to credit a card purse from the client's account. validate runs
 * its checks in a fixed order, looking up purse, work card and account, and returns the code of
 * the first failing check, or 200 when all pass. save inserts the request through
 * pws_utils.ins_dr_request in one transaction and returns the new id or ERR_ID. The constructor
 * fixes the operation to RECHARGE and the send flag to SEND_IMMEDIATE.
 */
package net.elnotia.logic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 *  Класс для создания заявок на зачисление
 */
public class RechargeTask extends RechargeDebitTask {

    /**
     * save replaces %schemaDB% textually and binds all seven placeholders by parameter name.
     */
    private static final String SQL = "{call %schemaDB%.pws_utils.ins_dr_request(?,?,?,?,?,?,?)}";

    public RechargeTask(String userID, String clientID, String cardHolderId, String cardNumber, String serviceID, BigDecimal value) {
        super(userID, clientID, cardHolderId, cardNumber, serviceID, value, SEND_IMMEDIATE, Operation.RECHARGE);
    }

    /**
     * The first failing check decides the code, e.g. a missing purse returns 103 even for a
     * negative value. Each lookup opens its own database connection, and user supplies only the
     * decimal counts.
     */
    @Override
    public int validate (PWSUser user, String schemaDB) throws NamingException, SQLException {     //todo проверку лимита,
        Purse purse =  Purse.findPurse(getClientID(), getCardNumber(), getServiceID(), schemaDB);
        if (purse == null) {
            return 103;
        }

        Card card = Card.findWorkCard(getClientID(), getCardHolderId(), getCardNumber(), schemaDB);
        if (card == null) {
            return 113;
        }
        // Only schema type 1 may be recharged; a purse without a schema row reads as 0 and returns
        // 104.
        if (purse.getSchemaType() != 1) {
            return 104;
        }

        if (getValue().doubleValue() <= 0) {
            return 105;
        }
        // compareTo ignores scale, so trailing zeros pass: with 2 decimals 10.1 equals 10.10,
        // while 10.125 truncates to 10.12, differs, and returns 106.
        if (purse.getCurrency() == 1) {
            BigDecimal valueFmt = getValue().setScale(user.getCostDecimalCount(), RoundingMode.DOWN);
            if (getValue().compareTo(valueFmt) != 0) {
                return 106;
            }
        } else {
            BigDecimal valueFmt = getValue().setScale(user.getAmountDecimalCount(), RoundingMode.DOWN);
            if (getValue().compareTo(valueFmt) != 0) {
                return 106;
            }
        }

        //Сравнение с максимальной суммой зачисления
        if (purse.getCurrency() == 1) {
            // Currency purses allow up to 2,000,000 and others up to 20,000,000; e.g. 2000000.01
            // on a currency purse returns 107.
            if (getValue().doubleValue() > 2E06) return 107;
        } else {
            if (getValue().doubleValue() > 2E07) return 107;
        }
        Account account = Account.findAccountForRecharge(getClientID(), getCardNumber(), getServiceID(), schemaDB);
        if (account == null) {
            return 108;
        } else {
            // An amount equal to the account balance passes; only a strictly smaller balance
            // returns 109.
            if (account.getBalance() < getValue().doubleValue()) {
                return 109;
            }
        }

        return 200;
    }

    /**
     * Сохранение заявки в БД
     * @param schemaDB      схема БД
     * @return Id заявки или ERR_ID при ошибке
     */
    @Override
    public int save(String schemaDB) {
        int newTaskId = ERR_ID;
        Connection conn = null;
        CallableStatement stat = null;
        DataSource pool = null;
        try {
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            // Manual commit makes the insert and its returned id one transaction that the catch
            // block can roll back.
            conn.setAutoCommit(false);
            log.debug(this);
            stat = conn.prepareCall(SQL.replace("%schemaDB%", schemaDB));
            // Binding by name ties each value to the procedure's argument name, whatever the
            // placeholder order.
            stat.registerOutParameter("p_new_id", Types.INTEGER);
            stat.setString("p_wbc_id", getClientID());
            stat.setString("p_card_number", getCardNumber());
            stat.setString("p_service_id_web", getServiceID());
            stat.setBigDecimal("p_amount", getValue());
            stat.setInt("p_send_oc", getSendOC());
            stat.setString("p_wbl_id", getUserID());
            stat.execute();
            newTaskId = stat.getInt("p_new_id");
            conn.commit();
        } catch (Exception e) {
            log.error("Error writing to the database: " + e.getMessage());
            newTaskId = ERR_ID;
            try {
                if (conn != null) conn.rollback();
            } catch (SQLException e1) {
                log.error(e1.getMessage());
            }
        } finally {
            try {
                // Restores auto-commit before closing, so the connection goes back to the
                // DataSource in the JDBC default mode.
                if (conn != null) conn.setAutoCommit(true);
            } catch (SQLException e) {
                log.error(e.getMessage());
            }
            try {
                if (stat != null) stat.close();
            } catch (SQLException e) {
                log.error(e.getMessage());
            }
            try {
                if (conn != null) conn.close();
            } catch (SQLException e) {
                log.error(e.getMessage());
            }
        }

        return newTaskId;
    }
}
