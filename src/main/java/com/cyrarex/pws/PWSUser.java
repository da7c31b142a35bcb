package com.cyrarex.pws;

import com.cyrarex.pws.blogic.FilterQuery;
import com.cyrarex.pws.blogic.PWSCard;
import com.cyrarex.pws.blogic.PWSCardStat;
import com.cyrarex.pws.blogic.PWSCardUser;
import com.cyrarex.pws.blogic.PWSPurse;
import com.cyrarex.pws.blogic.RequestListOnlLimitCard;
import com.cyrarex.pws.blogic.TaskToSend;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilder;
import com.utils.common5.dbms.Query;
import com.utils.common5.dbms.QueryOrder;
import com.utils.common5.dbms.QueryParam;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.security.Principal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The signed-in portal user: the user read by net.elnotia.logic.PWSUser.authUser, plus the
 * portal's per-user caches (translations, cards, pending requests). It is the request principal.
 */
public class PWSUser extends net.elnotia.logic.PWSUser implements Principal {

    private static Log log = LogFactory.getLog(PWSUser.class);

    private Map<String, String> translations;
    private List<PWSCard> workCards;
    private List<PWSCard> workCardsWithElectrPurse;
    private List<PWSCard> cards;
    /**
     * The cached result of the card-list filter; filled by the card list page.
     */
    private List<PWSCardUser> filteredCards;
    private TaskToSend taskToSend;
    private RequestListOnlLimitCard requestListOnlLimitCard = new RequestListOnlLimitCard();
    private Map<String, String> clientProperties;
    private String onlClientId;

    /**
     * Wraps the user authUser returned; signedIn must not be null.
     */
    public PWSUser(net.elnotia.logic.PWSUser signedIn) {
        super(signedIn);
    }

    /**
     * The text in the user's language, or the text itself when it has no translation. The
     * translations are loaded once; a failure is logged and the texts stay untranslated.
     */
    public String getTransText(String text) {
        if (translations == null) {
            translations = loadTranslations();
        }
        String trans = translations.get(text);
        return (trans == null) ? text : trans;
    }

    /**
     * Same as getTransText(text); the callers always pass flag 1.
     */
    public String getTransText(String text, int flag) {
        return getTransText(text);
    }

    private Map<String, String> loadTranslations() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            List<String[]> rows = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("translations"),
                    new QueryParams(getlang_id()), new ObjectBuilder<String[]>() {
                        public String[] buildObject(ResultSet rs) throws SQLException {
                            return new String[]{rs.getString("src_text"), rs.getString("trans_text")};
                        }
                    });
            for (String[] row : rows) {
                map.put(row[0], row[1]);
            }
        } catch (Exception e) {
            log.error("Translations for language " + getlang_id() + " not loaded: " + e.getMessage());
        }
        return map;
    }

    /**
     * True when the user sees only the cards of their own card holder.
     */
    public boolean accessOwnCardsOnly() {
        return getCardHolderIdForSql() != null;
    }

    /**
     * The client's working cards (state 1), only the own ones for an own-cards user.
     */
    public List<PWSCard> getWorkCards() throws RepositoryException {
        if (workCards == null) {
            workCards = loadCards("workcards", new QueryParams(getClientId(), getCardHolderIdForSql()));
        }
        return workCards;
    }

    /**
     * The working cards that have at least one electronic purse (schema type 1).
     */
    public List<PWSCard> getWorkCardsWithElectrPurse() throws RepositoryException {
        if (workCardsWithElectrPurse == null) {
            workCardsWithElectrPurse = loadCards("workcardsWithElectrPurse",
                    new QueryParams(getClientId(), getCardHolderIdForSql()));
        }
        return workCardsWithElectrPurse;
    }

    /**
     * All the client's cards, in any state.
     */
    public List<PWSCard> getCards() throws RepositoryException {
        if (cards == null) {
            cards = loadCards("cards", new QueryParams(getClientId()));
        }
        return cards;
    }

    /**
     * The client's card with that number, or null.
     */
    public PWSCard getCard(String cardNum) throws RepositoryException {
        for (PWSCard card : getCards()) {
            if (card.getId().equals(cardNum)) {
                return card;
            }
        }
        return null;
    }

    private List<PWSCard> loadCards(String queryName, QueryParams params) throws RepositoryException {
        Query query = PWSUtilities.getQueryRepository().getQuery(queryName);
        params.setOrder(new QueryOrder("c.card_number"));
        return DBMSUtilities.buildList(query, params, new ObjectBuilder<PWSCard>() {
            public PWSCard buildObject(ResultSet rs) throws SQLException {
                return new PWSCard(rs.getString("card_number"), rs.getString("card_holder_name"));
            }
        });
    }

    public void clearWorkCards() {
        workCards = null;
    }

    public void clearWorkCardsWithElectrPurse() {
        workCardsWithElectrPurse = null;
    }

    public void clearCards() {
        cards = null;
    }

    public void clearFilteredCards() {
        filteredCards = null;
    }

    /**
     * The user's pending requests; the same instance on every call.
     */
    public TaskToSend getTaskToSend() {
        if (taskToSend == null) {
            taskToSend = new TaskToSend(this);
        }
        return taskToSend;
    }

    /**
     * The user's online limit-change requests of this session.
     */
    public RequestListOnlLimitCard getRequestListOnlLimitCard() {
        return requestListOnlLimitCard;
    }

    private PWSPurse findPurse(String cardId, String serviceId) throws RepositoryException {
        PWSCard card = getCard(cardId);
        return (card == null) ? null : card.getPurse(serviceId);
    }

    /**
     * The client's card has a purse of that service.
     */
    public boolean checkPurseOnCard(String cardId, String serviceId) throws RepositoryException {
        return findPurse(cardId, serviceId) != null;
    }

    /**
     * The purse is an electronic one (schema type 1).
     */
    public boolean checkPurseIsEP(String cardId, String serviceId) throws RepositoryException {
        PWSPurse purse = findPurse(cardId, serviceId);
        return purse != null && purse.getSchemaType() == 1;
    }

    /**
     * "limit=&lt;quota&gt;isCurr=&lt;0|1&gt;schemeName=&lt;schema name&gt;" for the purse, or
     * null when the card has no such purse.
     */
    public String getPurseLimit(String cardId, String serviceId) throws RepositoryException {
        PWSPurse purse = findPurse(cardId, serviceId);
        if (purse == null) {
            return null;
        }
        return "limit=" + purse.getQuota() + "isCurr=" + (purse.isCurrency() ? 1 : 0)
                + "schemeName=" + purse.getSchemaName();
    }

    /**
     * The client's account of the service (balance + time credit less the recharges not yet done)
     * holds at least amount.
     */
    public boolean checkRestOnAcc(String serviceId, double amount) throws RepositoryException {
        Double rest = readRest("acc_rest_dr", new QueryParams(getClientId(), serviceId));
        return rest != null && rest >= amount;
    }

    /**
     * The card's purse (balance less the debits not yet done) holds at least amount.
     */
    public boolean checkRestOnAccDD(String cardId, String serviceId, double amount) throws RepositoryException {
        Double rest = readRest("purse_rest_dd",
                new QueryParams(cardId, serviceId, getClientId(), getCardHolderIdForSql()));
        return rest != null && rest >= amount;
    }

    /**
     * Column "rest" of the first row, or null without a row.
     */
    private Double readRest(String queryName, QueryParams params) throws RepositoryException {
        List<Double> rests = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery(queryName),
                params, new ObjectBuilder<Double>() {
                    public Double buildObject(ResultSet rs) throws SQLException {
                        return rs.getDouble("rest");
                    }
                });
        return rests.isEmpty() ? null : rests.get(0);
    }

    /**
     * The client's id in the online card system (pws_web_client.onl_client_id), or null.
     */
    public String getOnlClientId() throws RepositoryException {
        if (onlClientId == null) {
            List<String> ids = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("onl_client_id"),
                    new QueryParams(getClientId()), new ObjectBuilder<String>() {
                        public String buildObject(ResultSet rs) throws SQLException {
                            return rs.getString("onl_client_id");
                        }
                    });
            onlClientId = ids.isEmpty() ? null : ids.get(0);
        }
        return onlClientId;
    }

    /**
     * A client setting (pws_client_property), or null when the client has none of that key. The
     * settings are read once per user.
     */
    public String findClientProperty(String key) throws RepositoryException {
        if (clientProperties == null) {
            Map<String, String> map = new HashMap<String, String>();
            for (String[] row : DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("client_properties"),
                    new QueryParams(getClientId()), new ObjectBuilder<String[]>() {
                        public String[] buildObject(ResultSet rs) throws SQLException {
                            return new String[]{rs.getString("prop_key"), rs.getString("prop_value")};
                        }
                    })) {
                map.put(row[0], row[1]);
            }
            clientProperties = map;
        }
        return clientProperties.get(key);
    }

    /**
     * DecimalFormat pattern for money amounts, with the client's cost decimals.
     */
    public String getCostNumberPattern() {
        return numberPattern(getCostDecimalCount());
    }

    /**
     * DecimalFormat pattern for quantities, with the client's amount decimals.
     */
    public String getAmountNumberPattern() {
        return numberPattern(getAmountDecimalCount());
    }

    private static String numberPattern(int decimals) {
        StringBuilder pattern = new StringBuilder("#,##0");
        for (int i = 0; i < decimals; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        return pattern.toString();
    }

    // --- online card limits ---
    /**
     * The user's online card with that number (OnlCard.getOnlCards), or null.
     */
    public com.cyrarex.pws.blogic.OnlCard findOnlCard(String cardNum) throws Exception {
        for (com.cyrarex.pws.blogic.OnlCard card : com.cyrarex.pws.blogic.OnlCard.getOnlCards(this)) {
            if (card.getCardNum().equals(cardNum)) {
                return card;
            }
        }
        return null;
    }

    // --- transaction report ---
    private String cardsForFilterRepTrn = "";

    /**
     * Report cards are picked as a comma list (client setting REP_POPUP_CARDS = 1) instead of
     * from a drop-down.
     */
    public boolean isPopupCardSelection() throws RepositoryException {
        return "1".equals(findClientProperty("REP_POPUP_CARDS"));
    }

    /**
     * Report dates are entered without a time (client setting HIDE_TIME = 1).
     */
    public boolean isHideTime() throws RepositoryException {
        return "1".equals(findClientProperty("HIDE_TIME"));
    }

    /**
     * Comma-separated card numbers for the transaction report; "" or "-1000" means all cards.
     */
    public String getCardsForFilterRepTrn() {
        return cardsForFilterRepTrn;
    }

    public void setCardsForFilterRepTrn(String cardsForFilterRepTrn) {
        this.cardsForFilterRepTrn = (cardsForFilterRepTrn == null) ? "" : cardsForFilterRepTrn;
    }

    // --- card list and card picker ---
    private Query filteredCardsQuery;
    private QueryParams filteredCardsParams;
    private Query cardsForFilterQuery;
    private QueryParams cardsForFilterParams;

    /**
     * Stores the card-list filter (a purses_on_cards query) that getFilteredCards runs.
     */
    public void setFilteredCards(Query query, QueryParams params) {
        filteredCardsQuery = query;
        filteredCardsParams = params;
        filteredCards = null;
    }

    /**
     * The cards of the stored card-list filter, read once per filter. Before any filter is set:
     * every card the user may see.
     */
    public List<PWSCardUser> getFilteredCards() throws Exception {
        if (filteredCardsQuery == null) {
            FilterQuery filter = new FilterQuery("purses_on_cards");
            QueryParams params = new QueryParams(getlang_id(), getClientId());
            if (accessOwnCardsOnly()) {
                filter.addCriterion("c.card_holder_id", FilterQuery.Operator.EQ, "?");
                params.add(new QueryParam(3, getCardHolderId()));
            }
            params.setOrder(new QueryOrder("c.card_number, p.service_id_web"));
            setFilteredCards(filter.getFilterQuery(), params);
        }
        if (filteredCards == null) {
            filteredCards = PWSCardUser.load(filteredCardsQuery, filteredCardsParams);
        }
        return filteredCards;
    }

    /**
     * The number of the user's cards in each card state, state names translated.
     */
    public List<PWSCardStat> getCardstats() throws RepositoryException {
        List<String[]> rows = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("card_stats"),
                new QueryParams(getClientId(), getCardHolderIdForSql()), new ObjectBuilder<String[]>() {
                    public String[] buildObject(ResultSet rs) throws SQLException {
                        return new String[]{rs.getString("cardstate_number"), rs.getString("cardstate_name"),
                                rs.getString("card_count")};
                    }
                });
        ArrayList<PWSCardStat> stats = new ArrayList<PWSCardStat>();
        for (String[] row : rows) {
            stats.add(new PWSCardStat(row[0], getTransText(row[1]), Integer.parseInt(row[2])));
        }
        return stats;
    }

    /**
     * Stores the card picker's query (workcards, workcardsWithElectrPurse or onl_card_num with
     * its criteria) that getCardsForFilter runs.
     */
    public void setCardsForFilter(Query query, QueryParams params) {
        cardsForFilterQuery = query;
        cardsForFilterParams = params;
    }

    /**
     * The cards of the stored picker query, by card number; empty before one is set.
     */
    public List<PWSCard> getCardsForFilter() throws RepositoryException {
        if (cardsForFilterQuery == null) {
            return new ArrayList<PWSCard>();
        }
        cardsForFilterParams.setOrder(new QueryOrder("card_number"));
        return DBMSUtilities.buildList(cardsForFilterQuery, cardsForFilterParams, new ObjectBuilder<PWSCard>() {
            public PWSCard buildObject(ResultSet rs) throws SQLException {
                return new PWSCard(rs.getString("card_number"), rs.getString("card_holder_name"));
            }
        });
    }
}
