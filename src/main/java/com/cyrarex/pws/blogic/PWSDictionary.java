package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilder;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists for the portal's selection fields.
 */
public class PWSDictionary {

    private PWSDictionary() {
    }

    /**
     * The cards a lost-card request may be made for: the user's working cards with their holder
     * names, as a new list.
     */
    public static List<PWSCard> getOnceCardsWithHolder(PWSUser user) throws RepositoryException {
        return new ArrayList<PWSCard>(user.getWorkCards());
    }

    // --- card list ---
    /**
     * The services that have a purse on the user's cards (only the own cards for an own-cards
     * user).
     */
    public static List<PWSDictionaryEntry> getServiceOnClient(PWSUser user) throws RepositoryException {
        return loadCardListEntries("services_on_client", new QueryParams(user.getClientId(), user.getCardHolderIdForSql()));
    }

    /**
     * Every card state, with its untranslated name.
     */
    public static List<PWSDictionaryEntry> getCardState(PWSUser user) throws RepositoryException {
        return loadCardListEntries("card_states", null);
    }

    /**
     * One entry per row: the first column is the id, the second the name.
     */
    private static List<PWSDictionaryEntry> loadCardListEntries(String queryName, QueryParams params)
            throws RepositoryException {
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery(queryName), params,
                new ObjectBuilder<PWSDictionaryEntry>() {
                    public PWSDictionaryEntry buildObject(ResultSet rs) throws SQLException {
                        return new PWSDictionaryEntry(rs.getString(1), rs.getString(2));
                    }
                });
    }

    // --- report dictionaries ---
    /**
     * The transaction types, for the report's filter.
     */
    public static List<PWSDictionaryEntry> getTransactionTypes(PWSUser user) throws RepositoryException {
        return loadCardListEntries("report_trn_types", null);
    }

    /**
     * Every service, for the report's filter.
     */
    public static List<PWSDictionaryEntry> getServices(PWSUser user) throws RepositoryException {
        return loadCardListEntries("report_services", null);
    }

    /**
     * The client's cards in any state with their holders (only the own cards for an own-cards
     * user), for the report's card choice.
     */
    public static List<PWSCard> getCards(PWSUser user) throws RepositoryException {
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("report_cards"),
                new QueryParams(user.getClientId(), user.getCardHolderIdForSql()), new ObjectBuilder<PWSCard>() {
                    public PWSCard buildObject(ResultSet rs) throws SQLException {
                        return new PWSCard(rs.getString("card_number"), rs.getString("card_holder_name"));
                    }
                });
    }
}
