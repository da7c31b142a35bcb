package com.cyrarex.pws.blogic;

import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilder;
import com.utils.common5.dbms.Query;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of the card list: the card, its holder and state, and its purses as the query
 * purses_on_cards returns them (one result row per purse).
 */
public class PWSCardUser extends BLObject {

    /**
     * A purse of the card: the service, its balance and its limit.
     */
    public static class Purse {
        private String serviceId;
        private String serviceName;
        private String unit;
        private boolean currency;
        private BigDecimal balance;
        private BigDecimal quota;

        public Purse(String serviceId, String serviceName, String unit, boolean currency,
                     BigDecimal balance, BigDecimal quota) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.unit = unit;
            this.currency = currency;
            this.balance = balance;
            this.quota = quota;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getUnit() {
            return unit;
        }

        /**
         * True for a money purse, false for goods such as litres.
         */
        public boolean isCurrency() {
            return currency;
        }

        public BigDecimal getBalance() {
            return balance;
        }

        public BigDecimal getQuota() {
            return quota;
        }
    }

    private String cardNumber;
    private String cardholderName;
    private String cardstateId;
    private String cardstateName;
    private List<Purse> purses = new ArrayList<Purse>();

    public PWSCardUser(String cardNumber, String cardholderName, String cardstateId, String cardstateName) {
        this.cardNumber = cardNumber;
        this.cardholderName = cardholderName;
        this.cardstateId = cardstateId;
        this.cardstateName = cardstateName;
    }

    /**
     * Runs a purses_on_cards query and joins the rows of one card, which the order by card number
     * keeps together, into one object.
     */
    public static List<PWSCardUser> load(Query query, QueryParams params) throws RepositoryException {
        final List<PWSCardUser> cards = new ArrayList<PWSCardUser>();
        DBMSUtilities.buildList(query, params, new ObjectBuilder<Purse>() {
            public Purse buildObject(ResultSet rs) throws SQLException {
                String number = rs.getString("card_number");
                PWSCardUser card = cards.isEmpty() ? null : cards.get(cards.size() - 1);
                if (card == null || !card.getCardNumber().equals(number)) {
                    card = new PWSCardUser(number, rs.getString("card_holder_name"),
                            rs.getString("cardstate_number"), rs.getString("cardstate_name"));
                    cards.add(card);
                }
                Purse purse = new Purse(rs.getString("service_id_web"), rs.getString("service_name"),
                        rs.getString("service_mes"), rs.getBoolean("is_currency"),
                        rs.getBigDecimal("balance"), rs.getBigDecimal("quota"));
                card.purses.add(purse);
                return purse;
            }
        });
        return cards;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Null for a card without a holder.
     */
    public String getCardholderName() {
        return cardholderName;
    }

    public String getCardstateId() {
        return cardstateId;
    }

    /**
     * The state name in the user's language.
     */
    public String getCardstateName() {
        return cardstateName;
    }

    public List<Purse> getPurses() {
        return purses;
    }
}
