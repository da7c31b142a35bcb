/*
 * Records a request to block a client's card after checking it. validate looks the card up among
 * the client's active cards and checks the comment, returning 200 when every check passes or the
 * code of the first check that fails. save then calls a stored procedure in the given schema
 * inside its own transaction and returns the new request id or a negative code. The constructor
 * only stores its six values and neither method changes them, so validate and save see the same
 * input; save repeats none of validate's checks.
 */
package net.elnotia.logic;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BlockCardTask {

    public static final int BLOCK_LOST_CARD_REQ_TYPE = 0; //“0” – потеря карты

    /**
     * Values save returns instead of a task id: ERR_ID when the JNDI lookup or the database call
     * throws, and ERR_DBL_TASK when the procedure reports a nonzero p_result.
     */
    public static final int ERR_ID = -1;
    public static final int ERR_DBL_TASK = -2;
    public static final int SEND_IMMEDIATE = 1;

    /**
     * save replaces %schemaDB% with the caller's schema name, and binds the eight placeholders by
     * parameter name rather than by position.
     */
    private static final String BLOCK_CARD = "{call %schemaDB%.pws_utils.ins_lost_card_request(?,?,?,?,?,?,?,?)}";
    protected static Log log = LogFactory.getLog(BlockCardTask.class);

    private String userID;
    private String clientID;
    private String cardHolderId;
    private String cardNumber;
    private String comment;
    /**
     * Passed to the procedure unchanged as p_send_oc.
     */
    private int sendOC;

    public BlockCardTask(String userID, String clientID, String cardHolderId, String cardNumber, String comment, int sendOC) {
        this.userID = userID;
        this.clientID = clientID;
        this.cardHolderId = cardHolderId;
        this.cardNumber = cardNumber;
        this.comment = comment;
        this.sendOC = sendOC;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("BlockCardTask{").append("userID='").append(userID).append('\'')
                .append(", clientID='").append(clientID).append('\'')
                .append(", cardHolderId='").append(cardHolderId).append('\'')
                .append(", cardNumber='").append(cardNumber).append('\'')
                .append(", comment='").append(comment).append('\'')
                .append(", sendOC=").append(sendOC).append('}');
        return sb.toString();
    }

    /**
     * Checks run in this order and the first failure returns. A missing active card for this
     * client, holder and number gives 112, a comment over 40 characters gives 114, and a comment
     * containing a double quote, apostrophe, ampersand or angle bracket gives 115. For example, a
     * 41-character comment on an existing card returns 114 before its characters are checked. The
     * comment must be non-null, because its length is read right after the lookup; the user
     * argument is not read.
     */
    public int validate(PWSUser user, String schemaDB) throws NamingException, SQLException {

        // cardHolderId is used only in this lookup and is not sent by save. When it is null, the
        // query matches the card whatever its holder.
        Card card = Card.findWorkCard(clientID, cardHolderId, cardNumber, schemaDB);

        if (card == null) return 112;
        if (comment.length() > 40) return 114;
        if (comment.contains("\"") || comment.contains("'") || comment.contains("&") ||
                comment.contains(">") || comment.contains("<")) return 115;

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
            // Turning auto-commit off makes the procedure's work commit or roll back as one unit.
            // The finally block turns it back on before the connection is closed.
            conn.setAutoCommit(false);
            stat = conn.prepareCall(BLOCK_CARD.replace("%schemaDB%", schemaDB));
            stat.registerOutParameter("p_result", Types.INTEGER);
            stat.registerOutParameter("p_new_id", Types.INTEGER);
            stat.setString("p_client_id_web", clientID);
            stat.setString("p_card_number", cardNumber);
            stat.setString("p_lost_comment", comment);
            stat.setInt("p_send_oc", sendOC);
            stat.setInt("p_lost_card_req_type", BLOCK_LOST_CARD_REQ_TYPE);
            stat.setString("p_wbl_id", userID);
            // Both out parameters are read before commit: p_new_id holds the new request id, and
            // p_result holds the procedure's status.
            stat.execute();
            int newTaskID = stat.getInt("p_new_id");
            int result = stat.getInt("p_result");

            conn.commit();

            // The commit has already happened even when p_result is nonzero. For example, result 0
            // with id 57 returns 57, while result 1 returns ERR_DBL_TASK (-2).
            return result != 0 ? ERR_DBL_TASK : newTaskID;

        } catch (Exception e) {
            log.error("Error writing to the database: " + e.getMessage());
            try {
                // Every exception from the try block ends up here. Rollback is tried only if a
                // connection was obtained, and ERR_ID is returned either way.
                if (conn != null) conn.rollback();
            } catch (SQLException e1) {
                log.error(e1.getMessage());
                return ERR_ID;
            }
            return ERR_ID;
        } finally {
            try {
                // Each cleanup step has its own try, so a failure in one is logged and the later
                // steps still run.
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

}
