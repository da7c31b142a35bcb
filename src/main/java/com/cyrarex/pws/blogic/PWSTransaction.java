package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilder;
import com.utils.common5.dbms.Query;
import com.utils.common5.dbms.QueryOrder;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of the transaction report, and the report's queries. OC clients' transactions are in
 * pws_transaction, LNR clients' in pws_lnr_transaction (no types, no currency). Every query takes
 * the period, the cards (a comma list, or "-1000" or "" for all the user's cards), the service and
 * the point of sale ("" for all); IBS transactions (made through the internet service, such as a
 * recharge from the account) count only when asked for, and never in the card totals.
 */
public class PWSTransaction extends BLObject {

    private static final String ALL_CARDS = "-1000";

    // ORDER BY for orderReport 1 date, 2 card, 3 service, 4 point of sale, 5 type
    private static final String[] ORDERS = {"t.trn_date, t.trn_id", "t.card_number, t.trn_date, t.trn_id",
            "s.service_name, t.trn_date, t.trn_id", "pos.pos_name, t.trn_date, t.trn_id",
            "t.trn_type_id, t.trn_date, t.trn_id"};
    private static final String SUM_GROUP = " GROUP BY s.service_id_web, s.service_name, s.is_currency";
    private static final String CARD_GROUP = " GROUP BY t.card_number, ch.card_holder_name, s.service_id_web,"
            + " s.service_name, s.is_currency";

    private Date date;
    private String cardNumber;
    private String cardholderName;
    private String typeName;
    private String serviceName;
    private int isCurrency;
    private String posName;
    private double amount;
    private double price;
    private double cost;
    private boolean overTank;
    private String rfidTag;

    private static final ObjectBuilder<PWSTransaction> ROW = new ObjectBuilder<PWSTransaction>() {
        public PWSTransaction buildObject(ResultSet rs) throws SQLException {
            PWSTransaction t = new PWSTransaction();
            t.date = rs.getTimestamp("trn_date");
            t.cardNumber = rs.getString("card_number");
            t.cardholderName = rs.getString("card_holder_name");
            t.typeName = rs.getString("type_name");
            t.serviceName = rs.getString("service_name");
            t.isCurrency = rs.getInt("is_currency");
            t.posName = rs.getString("pos_name");
            t.amount = rs.getDouble("amount");
            t.price = rs.getDouble("price");
            t.cost = rs.getDouble("cost");
            t.overTank = rs.getInt("over_tank") == 1;
            t.rfidTag = rs.getString("rfid_tag");
            return t;
        }
    };

    // a row as a map, keys are the lower-case column names
    private static final ObjectBuilder<Map> MAP = new ObjectBuilder<Map>() {
        public Map buildObject(ResultSet rs) throws SQLException {
            Map<String, Object> row = new HashMap<String, Object>();
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            return row;
        }
    };

    /**
     * The OC client's transactions, in the order orderReport gives.
     */
    public static List<PWSTransaction> getTransactions(String cards, String[] typeIds, String typeIdsRaw,
                                                      String srv, String pos, Date b, Date e, String cur,
                                                      PWSUser user, String order, boolean ibs)
            throws RepositoryException {
        List<Object> binds = new ArrayList<Object>();
        Query query = filtered("report_oc_rows", binds, user, cards, typeIds, typeIdsRaw, srv, pos, b, e, cur, ibs);
        return DBMSUtilities.buildList(query, params(binds, ORDERS[Integer.parseInt(order) - 1]), ROW);
    }

    /**
     * The LNR client's transactions; order 5 (type) is by date, as they have no types.
     */
    public static List<PWSTransaction> getLnrTransactions(String cards, String srv, String pos, Date b, Date e,
                                                         PWSUser user, String order, boolean ibs)
            throws RepositoryException {
        List<Object> binds = new ArrayList<Object>();
        Query query = filtered("report_lnr_rows", binds, user, cards, null, null, srv, pos, b, e, null, ibs);
        String orderBy = "5".equals(order) ? ORDERS[0] : ORDERS[Integer.parseInt(order) - 1];
        return DBMSUtilities.buildList(query, params(binds, orderBy), ROW);
    }

    /**
     * Sums per service (service_id_web, service_name, is_currency, amount, cost).
     */
    @SuppressWarnings("rawtypes")
    public static List<Map> getTransactionsServiceSum(String cards, String[] typeIds, String typeIdsRaw,
                                                     String srv, String pos, Date b, Date e, String cur,
                                                     PWSUser user, boolean ibs) throws RepositoryException {
        List<Object> binds = new ArrayList<Object>();
        Query query = filtered("report_oc_sums", binds, user, cards, typeIds, typeIdsRaw, srv, pos, b, e, cur, ibs);
        query.addText(SUM_GROUP);
        return DBMSUtilities.buildList(query, params(binds, "s.service_id_web"), MAP);
    }

    @SuppressWarnings("rawtypes")
    public static List<Map> getLnrTransactionsServiceSum(String cards, String srv, String pos, Date b, Date e,
                                                        PWSUser user, boolean ibs) throws RepositoryException {
        List<Object> binds = new ArrayList<Object>();
        Query query = filtered("report_lnr_sums", binds, user, cards, null, null, srv, pos, b, e, null, ibs);
        query.addText(SUM_GROUP);
        return DBMSUtilities.buildList(query, params(binds, "s.service_id_web"), MAP);
    }

    /**
     * Totals per card and service (card_number, card_holder_name, service_name, is_currency,
     * amount, cost), without IBS transactions.
     */
    @SuppressWarnings("rawtypes")
    public static List<Map> getOCTransactionsCardTotal(String[] typeIds, String typeIdsRaw, String srv, String pos,
                                                      Date b, Date e, String cur, PWSUser user, String cards)
            throws RepositoryException {
        List<Object> binds = new ArrayList<Object>();
        Query query = filtered("report_oc_cards", binds, user, cards, typeIds, typeIdsRaw, srv, pos, b, e, cur, false);
        query.addText(CARD_GROUP);
        return DBMSUtilities.buildList(query, params(binds, "t.card_number, s.service_id_web"), MAP);
    }

    @SuppressWarnings("rawtypes")
    public static List<Map> getLnrTransactionsCardTotal(String srv, String pos, Date b, Date e, PWSUser user,
                                                       String cards) throws RepositoryException {
        List<Object> binds = new ArrayList<Object>();
        Query query = filtered("report_lnr_cards", binds, user, cards, null, null, srv, pos, b, e, null, false);
        query.addText(CARD_GROUP);
        return DBMSUtilities.buildList(query, params(binds, "t.card_number, s.service_id_web"), MAP);
    }

    /**
     * A copy of the query with the filter's criteria appended; binds gets the values in order:
     * client, holder, period, IBS flag, then one per criterion. Types count only when the request
     * sent some (typeIdsRaw), as the form keeps the last choice.
     */
    private static Query filtered(String queryName, List<Object> binds, PWSUser user, String cards,
                                  String[] typeIds, String typeIdsRaw, String srv, String pos, Date b, Date e,
                                  String cur, boolean ibs) throws RepositoryException {
        Query query;
        try {
            query = PWSUtilities.getQueryRepository().getQuery(queryName).clone();
        } catch (CloneNotSupportedException ex) {
            throw new RepositoryException(ex);
        }
        binds.add(user.getClientId());
        binds.add(user.getCardHolderIdForSql());
        binds.add(new Timestamp(b.getTime()));
        binds.add(new Timestamp(e.getTime()));
        binds.add(ibs ? 1 : 0);
        if (!isEmpty(cards) && !ALL_CARDS.equals(cards)) {
            addIn(query, binds, "t.card_number", cards.split(","));
        }
        if (!isEmpty(srv)) {
            query.addText(" AND t.service_id_web = ?");
            binds.add(srv);
        }
        if (!isEmpty(pos)) {
            query.addText(" AND t.pos_id = ?");
            binds.add(pos);
        }
        if (typeIdsRaw != null && typeIds != null && typeIds.length > 0) {
            addIn(query, binds, "t.trn_type_id", typeIds);
        }
        if (!isEmpty(cur)) {
            query.addText(" AND t.currency_id = ?");
            binds.add(cur);
        }
        return query;
    }

    private static void addIn(Query query, List<Object> binds, String column, String[] values) {
        StringBuilder text = new StringBuilder(" AND ").append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            text.append(i == 0 ? "?" : ", ?");
            binds.add(values[i].trim());
        }
        query.addText(text.append(")").toString());
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static QueryParams params(List<Object> binds, String orderBy) {
        QueryParams params = new QueryParams(binds.toArray());
        params.setOrder(new QueryOrder(orderBy));
        return params;
    }

    public Date getDate() {
        return date;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * Null for an LNR transaction.
     */
    public String getTypeName() {
        return typeName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * 1 when the amount is money (cost pattern), 0 for goods such as litres.
     */
    public int getIsCurrency() {
        return isCurrency;
    }

    public String getPosName() {
        return posName;
    }

    /**
     * Quantity in the service's unit; negative for a return.
     */
    public double getAmount() {
        return amount;
    }

    public double getPrice() {
        return price;
    }

    public double getCost() {
        return cost;
    }

    /**
     * More fuel than the vehicle's tank holds.
     */
    public boolean isOverTank() {
        return overTank;
    }

    public String getRfidTag() {
        return rfidTag;
    }
}
