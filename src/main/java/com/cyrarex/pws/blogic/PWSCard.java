package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilder;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A card of the client with its holder name. The purses load on first use.
 */
public class PWSCard extends BLObject {

    private String cardNumber;
    private String cardholderName;
    private List<PWSPurse> purses;

    public PWSCard(String cardNumber, String cardholderName) {
        this.cardNumber = cardNumber;
        this.cardholderName = cardholderName;
    }

    /**
     * The card number.
     */
    public String getId() {
        return cardNumber;
    }

    /**
     * Null for a card without a holder.
     */
    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * The card's purses, loaded on the first call.
     */
    public List<PWSPurse> getPurses() throws RepositoryException {
        if (purses == null) {
            purses = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("card_purses"),
                    new QueryParams(cardNumber), new ObjectBuilder<PWSPurse>() {
                        public PWSPurse buildObject(ResultSet rs) throws SQLException {
                            return new PWSPurse(rs.getString("service_id_web"), rs.getString("service_name"),
                                    rs.getDouble("quota"), rs.getBoolean("is_currency"),
                                    rs.getInt("schema_type"), rs.getString("schema_name"));
                        }
                    });
        }
        return purses;
    }

    /**
     * The card's purse of that service, or null.
     */
    public PWSPurse getPurse(String serviceId) throws RepositoryException {
        for (PWSPurse purse : getPurses()) {
            if (purse.getId().equals(serviceId)) {
                return purse;
            }
        }
        return null;
    }

    /**
     * True when a card of the list has exactly that number.
     */
    public static boolean checkCard(String cardNum, List<PWSCard> cards) {
        for (PWSCard card : cards) {
            if (card.getId().equals(cardNum)) {
                return true;
            }
        }
        return false;
    }
}
