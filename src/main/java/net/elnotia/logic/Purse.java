/*
 * Reads one purse, the balance and quota data a card holds for one service, from a database schema
 * chosen at run time. findPurse substitutes the schema into the ONE_PURSE query and binds the
 * client, card and service ids. It maps the first row through buildObject into the positional
 * constructor, or returns null when nothing matches. Beyond that the class is a holder whose
 * setters only replace fields.
 */
package net.elnotia.logic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Purse {
    /**
     * Shared logger; findPurse writes the result set and any failure to close the connection here.
     */
    private static Log log = LogFactory.getLog(Purse.class);

    /**
     * Selects the same columns as ONE_PURSE, but its second column is the balance less the sum of
     * this client's DD requests on the same card and service whose state is below 3, with NVL
     * turning no such requests into 0. Example: a balance of 500 with open requests of 100 and 50
     * gives 350; with none it gives 500. Its six placeholders bind client, card and service for
     * the subquery, then again for the outer filter.
     */
    private static final String ONE_PURSE_FOR_DEBIT =
        "SELECT p.card_number,\n" +
        "       p.balance - (SELECT NVL(SUM(ddr.amount), 0)\n" +
        "                      FROM   %schemaDB%.pws_dd_request ddr\n" +
        "                      WHERE  ddr.wbc_id = ?\n" +
        "                      AND    ddr.card_number = ?\n" +
        "                      AND    ddr.service_id_web = ?\n" +
        "                      AND    ddr.request_state_id < 3),\n" +
        "       p.schema_number,\n" +
        "       sch.schema_type,\n" +
        "       p.quota,\n" +
        "       p.balance_quota,\n" +
        "       p.quota_type,\n" +
        "       p.quota_kind,\n" +
        "       p.bonus_size,\n" +
        "       p.bonus_exists,\n" +
        "       p.bonus_quota,\n" +
        "       p.service_id_web,\n" +
        "       s.service_name,\n" +
        "       s.service_mes,\n" +
        "       s.is_currency\n" +
        "FROM   %schemaDB%.purse   p,\n" +
        "       %schemaDB%.service s,\n" +
        "      %schemaDB%.card    c,\n" +
        "       %schemaDB%.schema sch\n" +
        "WHERE  c.card_number(+) = p.card_number\n" +
        "and p.schema_number = sch.schema_number(+)\n" +
        "AND    p.service_id_web = s.service_id_web\n" +
        "AND    c.client_id_web = ?\n" +
        "AND    p.card_number = ?\n" +
        "AND    p.service_id_web = ?";

    /**
     * Oracle (+) syntax outer-joins card and schema to purse, while service is an inner join.
     * Because c.client_id_web = ? has no (+), a purse without a card row of this client is still
     * filtered out. A purse without a schema row returns NULL schema_type, which buildObject reads
     * as 0. Bind order is client, card, service.
     */
    private static final String ONE_PURSE =
            "SELECT p.card_number,\n" +
            "       p.balance,\n" +
            "       p.schema_number,\n" +
            "       sch.schema_type,\n" +
            "       p.quota,\n" +
            "       p.balance_quota,\n" +
            "       p.quota_type,\n" +
            "       p.quota_kind,\n" +
            "       p.bonus_size,\n" +
            "       p.bonus_exists,\n" +
            "       p.bonus_quota,\n" +
            "       p.service_id_web,\n" +
            "       s.service_name,\n" +
            "       s.service_mes,\n" +
            "       s.is_currency\n" +
            "FROM   %schemaDB%.purse   p,\n" +
            "       %schemaDB%.service s,\n" +
            "       %schemaDB%.card    c,\n" +
            "       %schemaDB%.schema sch\n" +
            "WHERE  c.card_number(+) = p.card_number\n" +
            "and p.schema_number = sch.schema_number(+)\n" +
            "AND    p.service_id_web = s.service_id_web\n" +
            "AND    c.client_id_web = ?\n" +
            "AND    p.card_number = ?\n" +
            "AND    p.service_id_web = ?";

    /**
     * Filled from service_id_web; findPurse filters on the same id as its third parameter.
     */
    private String serviceID;
    private String serviceName;     //Название услуги
    private double balance;         //Баланс
    private int schemaNumber;      //номер схемы
    private int schemaType;        //тип схемы
    private double balanceQuota;    //Баланс квоты
    private double quota;           //Квота
    private int quotaType;         //Тип квоты
    private int quotaKind;         //Вид квоты
    /**
     * RechargeTask treats 1 as a currency purse with its own decimal scale and maximum; any other
     * value counts as a quantity purse.
     */
    private int isCurrency;        //признак стоимости

    /**
     * Positional: schemaNumber and schemaType come before balance, and buildObject relies on this
     * order.
     */
    public Purse(String serviceIDWeb, String serviceName, int schemaNumber, int schemaType, double balance, double balanceQuota, double quota, int quotaType, int quotaKind, int isCurrency) {
        this.schemaType = schemaType;
        this.serviceID = serviceIDWeb;
        this.serviceName = serviceName;
        this.balance = balance;
        this.schemaNumber = schemaNumber;
        this.balanceQuota = balanceQuota;
        this.quota = quota;
        this.quotaType = quotaType;
        this.quotaKind = quotaKind;
        this.isCurrency = isCurrency;
    }

    public int getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(int schemaType) {
        this.schemaType = schemaType;
    }

    public int getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(int schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public double getBalanceQuota() {
        return balanceQuota;
    }

    public void setBalanceQuota(double balanceQuota) {
        this.balanceQuota = balanceQuota;
    }

    public double getQuota() {
        return quota;
    }

    public void setQuota(double quota) {
        this.quota = quota;
    }

    public int getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(int quotaType) {
        this.quotaType = quotaType;
    }

    public int getQuotaKind() {
        return quotaKind;
    }

    public void setQuotaKind(int quotaKind) {
        this.quotaKind = quotaKind;
    }

    /**
     * Returns the is_currency flag as an int, not a currency code.
     */
    public int getCurrency() {
        return isCurrency;
    }

    public void setCurrency(int currency) {
        isCurrency = currency;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /**
     * Opens its own connection from the JNDI pool on every call and returns the first matching
     * purse, or null when no row matches.
     */
    public static Purse findPurse(String clientID, String card_number, String serviceID, String schemaDB) throws NamingException, SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        DataSource pool = null;
        Purse purse = null;
        try {
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            // String.replace substitutes every %schemaDB% occurrence, so all four tables are read
            // from the same schema.
            ps = conn.prepareStatement(ONE_PURSE.replace("%schemaDB%", schemaDB));
            ps.setString(1, clientID);
            ps.setString(2, card_number);
            ps.setString(3, serviceID);
            rs = ps.executeQuery();
            log.debug("rs = " + rs);
            // Only the first row is mapped; further rows are ignored.
            if (rs.next()) {
                purse = buildObject(rs);
            }

            // Success-path close; clearing conn stops the finally block from closing it again.
            conn.close();
            conn = null;
        } finally {
            if(ps!=null) ps.close();
            // Still holds a live connection only when the try block threw.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error(e);
                }
                conn = null;
            }
        }

        return purse;
    }

    /**
     * Maps by column name; NULL numeric columns read as 0 through getInt and getDouble, e.g. a
     * NULL quota becomes 0.0.
     */
    private static Purse buildObject(ResultSet rs) throws SQLException {

        return new Purse(
                        rs.getString("service_id_web"),
                        rs.getString("service_name"),
                        rs.getInt("schema_number"),
                        rs.getInt("schema_type"),
                        rs.getDouble("balance"),
                        rs.getDouble("balance_quota"),
                        rs.getDouble("quota"),
                        rs.getInt("quota_type"),
                        rs.getInt("quota_kind"),
                        rs.getInt("is_currency")
                );
    }

}
