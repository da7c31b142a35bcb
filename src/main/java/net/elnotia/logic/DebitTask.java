/*
 * Validates and records a debit request against one purse of a client's card. The superclass holds
 * the task fields; this constructor fixes the send flag to SEND_IMMEDIATE and the operation to
 * DEBIT. validate checks the purse, the card, the amount's sign and precision, and whether the
 * balance minus pending debits covers the amount, using getUnrealizedDebit for that last step.
 * save inserts the request through a stored procedure in one transaction and returns its new id or
 * ERR_ID.
 */
package net.elnotia.logic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DebitTask extends RechargeDebitTask {

    /**
     * Sums the amounts of this client's debit requests for the same card and service whose
     * request_state_id is below 3. NVL turns an empty sum into 0, and because the query is an
     * aggregate without GROUP BY it yields one row.
     */
    private static final String UNREALIZED_DEBIT = "SELECT NVL(SUM(ddr.amount), 0) AS not_realized_debit\n" +
            "FROM   %schemaDB%.pws_dd_request ddr\n" +
            "WHERE  ddr.wbc_id = ?\n" +
            "AND    ddr.card_number = ?\n" +
            "AND    ddr.service_id_web = ?\n" +
            "AND    ddr.request_state_id < 3";


    /**
     * save binds the seven placeholders by parameter name.
     */
    private static final String SQL = "{call %schemaDB%.pws_utils.ins_dd_request(?,?,?,?,?,?,?)}";

    public DebitTask(String userID, String clientID, String cardHolderId, String cardNumber, String serviceID, BigDecimal value) {
        super(userID, clientID, cardHolderId, cardNumber, serviceID, value, SEND_IMMEDIATE, Operation.DEBIT);
    }

    /**
     * Checks run in order and the first failure returns: no purse gives 103, no active card for
     * this client and holder gives 113, a purse schema type other than 1 gives 104, a non-positive
     * amount gives 105, too many decimal places gives 106, and insufficient funds gives 110.
     * Otherwise the result is 200.
     */
    public int validate(PWSUser user, String schemaDB) throws NamingException, SQLException {

        Purse purse = Purse.findPurse(getClientID(), getCardNumber(), getServiceID(), schemaDB);

        if (purse == null) {
            return 103;
        }

        Card card = Card.findWorkCard(getClientID(), getCardHolderId(), getCardNumber(), schemaDB);
        if (card == null) {
            return 113;
        }

        if (purse.getSchemaType() != 1) {
            return 104;
        }

        if (getValue().doubleValue() <= 0) {
            return 105;
        }

        // Purses with currency 1 allow the user's cost decimal count, others the amount decimal
        // count. Truncating with DOWN and comparing detects extra digits. For example, with 2
        // decimals 10.125 becomes 10.12, which differs, so the result is 106. 10.100 becomes
        // 10.10, which compareTo treats as equal, so trailing zeros pass.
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

        BigDecimal unrealizedDebit = getUnrealizedDebit(getClientID(), getCardNumber(), getServiceID(), schemaDB);

        log.error("unrealizedDebit = "+ unrealizedDebit);
        log.error("purse.getBalance() = "+ new BigDecimal(purse.getBalance()));
        log.error("subtr = "+ new BigDecimal(purse.getBalance()).subtract(unrealizedDebit) );
        // Available funds are the balance less pending debits. For example, balance 100, pending
        // 30 and amount 80 leave 70, which is below 80, so the result is 110. An amount of exactly
        // 70 passes.
        if (new BigDecimal(purse.getBalance()).subtract(unrealizedDebit).compareTo(getValue()) < 0) {
            return 110;
        }

        return 200;
    }

    public int save(String schemaDB) {
        Connection conn = null;
        CallableStatement stat = null;
        DataSource pool;

        try {
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            // With auto-commit off, the insert commits or rolls back as one unit. The finally
            // block turns auto-commit back on before closing the connection.
            conn.setAutoCommit(false);
            stat = conn.prepareCall(SQL.replace("%schemaDB%", schemaDB));
            stat.registerOutParameter("p_new_id", Types.INTEGER);
            stat.setString("p_wbc_id", getClientID());
            stat.setString("p_card_number", getCardNumber());
            stat.setString("p_service_id_web", getServiceID());
            stat.setBigDecimal("p_amount", getValue());
            stat.setInt("p_send_oc", getSendOC());
            stat.setString("p_wbl_id", getUserID());

            stat.execute();
            // There is no status out parameter here, so on success p_new_id is returned as the
            // task id.
            int newTaskID = stat.getInt("p_new_id");
            conn.commit();

            return newTaskID;

        } catch (Exception e) {
            log.error("Error writing to the database: " + e.getMessage());
            try {
                if (conn != null) conn.rollback();
            } catch (SQLException e1) {
                log.error(e1.getMessage());
                return ERR_ID;
            }
            return ERR_ID;
        } finally {
            try {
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

    }

    /**
     * Returns the pending sum, or null only if the query yields no row; validate subtracts the
     * result from the purse balance.
     */
    private BigDecimal getUnrealizedDebit(String clientID, String card_number, String serviceID, String schemaDB) throws NamingException,
            SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DataSource pool;

        BigDecimal unrealizedDebit = null;

        try {
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            ps = conn.prepareStatement(UNREALIZED_DEBIT.replace("%schemaDB%", schemaDB));
            ps.setString(1, clientID);
            ps.setString(2, card_number);
            ps.setString(3, serviceID);
            rs = ps.executeQuery();

            if (rs.next()) {
                unrealizedDebit = rs.getBigDecimal("not_realized_debit");
            }

            conn.close();
            conn = null;

        } finally {
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error(e);
                }
                conn = null;
            }
        }

        return unrealizedDebit;

    }

}
