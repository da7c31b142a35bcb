/*
 * Reads a client's active cards (state number 1) from the given schema and maps each row to a Card
 * with its number, state number and holder name. Each finder looks up the pws data source through
 * JNDI and runs one parameterised query with %schemaDB% replaced by the schema name. It then maps
 * the rows through buildObject and releases the connection. A holder id can optionally narrow the
 * results, and one finder also keeps only cards that have a purse whose schema has schema_type 1.
 */
package net.elnotia.logic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Card {

    private static Log log = LogFactory.getLog(Card.class);

    private String cardNumber;
    private int cardStateNumber;
    private String cardholderName;

    /**
     * Active cards of one client, sorted by number. The (+) outer joins keep cards that have no
     * holder or no lnr type; for a card without a holder, card_holder_name comes back null. The
     * last condition makes the holder filter optional. With a null second parameter, NVL(?,
     * NVL(c.card_holder_id, 0)) reduces to the card's own value, so every card of the client
     * matches. With holder '7', only cards whose card_holder_id is 7 remain.
     */
    private static final String WORK_CARD_LIST = "SELECT c.card_number,\n" +
            "       cs.cardstate_name,\n" +
            "       ch.card_holder_name,\n" +
            "       cs.cardstate_number\n" +
            "FROM   %schemaDB%.card            c,\n" +
            "       %schemaDB%.cardstate       cs,\n" +
                    "      %schemaDB%.pws_card_holder ch,\n" +
            "       %schemaDB%.pws_lnr_types   lt\n" +
            "WHERE  c.cardstate_number = 1\n" +
            "AND    c.cardstate_number = cs.cardstate_number\n" +
            "AND    c.lnr_types_id = lt.lnr_types_id(+)\n" +
            "AND    c.card_holder_id = ch.card_holder_id(+)\n" +
            "AND    c.client_id_web = ?\n" +
            "AND    NVL(c.card_holder_id, 0) = NVL(?, NVL(c.card_holder_id, 0))\n" +
            "ORDER  BY c.card_number";

    /**
     * Uses the same filters as WORK_CARD_LIST plus an exact card number, so only rows for that one
     * number can come back.
     */
    private static final String WORK_CARD = "SELECT c.card_number,\n" +
            "       cs.cardstate_name,\n" +
            "       ch.card_holder_name,\n" +
            "       cs.cardstate_number\n" +
            "FROM   %schemaDB%.card            c,\n" +
            "       %schemaDB%.cardstate       cs,\n" +
            "       %schemaDB%.pws_card_holder ch,\n" +
            "      %schemaDB%.pws_lnr_types   lt\n" +
            "WHERE  c.cardstate_number = 1\n" +
            "AND    c.cardstate_number = cs.cardstate_number\n" +
            "AND    c.lnr_types_id = lt.lnr_types_id(+)\n" +
            "AND    c.card_holder_id = ch.card_holder_id(+)\n" +
            "AND    c.client_id_web = ?\n" +
            "AND    NVL(c.card_holder_id, 0) = NVL(?, NVL(c.card_holder_id, 0))\n" +
            "AND    c.card_number = ?";

    /**
     * The EXISTS subquery keeps only active cards with at least one purse linked to a schema of
     * schema_type 1. The holder filter works as in WORK_CARD_LIST, and lnr types are not joined
     * here.
     */
    private static final String WORK_CARDS_ELECTR_PURSE = "SELECT c.card_number,\n" +
            "       cs.cardstate_name,\n" +
            "       ch.card_holder_name,\n" +
            "       cs.cardstate_number\n" +
            "FROM   (SELECT *\n" +
            "        FROM   %schemaDB%.card c2\n" +
            "        WHERE  EXISTS (SELECT 1\n" +
            "                FROM   %schemaDB%.purse  p,\n" +
            "                       %schemaDB%.SCHEMA s\n" +
            "                WHERE  p.schema_number = s.schema_number\n" +
            "                AND    p.card_number = c2.card_number\n" +
            "                AND    s.schema_type = 1)\n" +
            "        AND    c2.cardstate_number = 1) c,\n" +
            "       %schemaDB%.cardstate cs,\n" +
            "      %schemaDB%.pws_card_holder ch\n" +
            "WHERE  c.cardstate_number = cs.cardstate_number\n" +
            "AND    c.card_holder_id = ch.card_holder_id(+)\n" +
            "AND    c.client_id_web = ?\n" +
            "AND    NVL(c.card_holder_id, 0) = NVL(?, NVL(c.card_holder_id, 0))\n" +
            "order by c.card_number";

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getCardStateNumber() {
        return cardStateNumber;
    }

    public void setCardStateNumber(int cardStateNumber) {
        this.cardStateNumber = cardStateNumber;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public Card(String cardNumber, int cardStateNumber, String cardholderName) {
        this.cardNumber = cardNumber;
        this.cardStateNumber = cardStateNumber;
        this.cardholderName = cardholderName;
    }


    /**
     * Returns an empty list, never null, when no card qualifies. A failed JNDI lookup or query
     * failure is thrown to the caller instead.
     */
    public static List<Card> findWorkCardsWithElectrPurse(String clientID, String cardHolderId, String schemaDB) throws NamingException,
            SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DataSource pool;

        List<Card> cards = new ArrayList<Card>();

        try {
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            ps = conn.prepareStatement(WORK_CARDS_ELECTR_PURSE.replace("%schemaDB%", schemaDB));
            ps.setString(1, clientID);
            ps.setString(2, cardHolderId);
            rs = ps.executeQuery();
            log.debug("rs = " + rs);
            while (rs.next()) {
                cards.add(buildObject(rs));
            }
            // Closing and nulling the connection on success tells the finally block to skip it. If
            // an exception occurs first, the finally block closes the connection and only logs a
            // failure of that close.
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

        return cards;
    }

    /**
     * Works the same way as findWorkCardsWithElectrPurse but runs WORK_CARD_LIST, so purse schema
     * type plays no part. An empty list means the client has no active card that passes the holder
     * filter.
     */
    public static List<Card> findWorkCards(String clientID, String cardHolderId, String schemaDB) throws NamingException,
            SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DataSource pool;

        List<Card> cards = new ArrayList<Card>();

        try {
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            ps = conn.prepareStatement(WORK_CARD_LIST.replace("%schemaDB%", schemaDB));
            ps.setString(1, clientID);
            ps.setString(2, cardHolderId);
            rs = ps.executeQuery();
            log.debug("rs = " + rs);
            while (rs.next()) {
                cards.add(buildObject(rs));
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

        return cards;
    }


    /**
     * Returns null when no active card of this client and holder has the given number;
     * BlockCardTask and DebitTask turn that null into a failed validation. If several rows come
     * back, each one overwrites card, so the last row is returned.
     */
    public static Card findWorkCard(String clientID, String cardHolderId, String cardNumber, String schemaDB) throws NamingException,
            SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DataSource pool;

        Card card = null;

        try {
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            ps = conn.prepareStatement(WORK_CARD.replace("%schemaDB%", schemaDB));
            ps.setString(1, clientID);
            ps.setString(2, cardHolderId);
            ps.setString(3, cardNumber);
            rs = ps.executeQuery();
            log.debug("rs = " + rs);
            while (rs.next()) {
                card = buildObject(rs);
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

        return card;
    }


    /**
     * Reads columns by name, so every query here must select card_number, cardstate_number and
     * card_holder_name. cardstate_name is selected but not kept.
     */
    private static Card buildObject(ResultSet rs) throws SQLException {
        return new Card(rs.getString("card_number"), rs.getInt("cardstate_number"), rs.getString("card_holder_name"));

    }
}
