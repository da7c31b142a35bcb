/*
 * Holds the profile and permission flags of a web-client user, and signs users in. authUser calls
 * the stored function pws_utils.authorize in the schema named by the caller and takes the cursor
 * it returns. It hands the cursor's first row to buildObject, which maps columns onto the long
 * positional constructor and turns numeric codes into State and AccessType through their getById
 * lookups. A null result means the cursor had no row. After that the object is a plain holder
 * whose setters only replace fields, and getCardHolderIdForSql picks the card-holder filter from
 * the access type.
 */
package net.elnotia.logic;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Пользователь веб клиента.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class PWSUser  {
    /**
     * Shared by all instances; authUser writes the built user and any failure to close its
     * statement or connection here.
     */
    private static Log log = LogFactory.getLog(PWSUser.class);

    private boolean loggedIn;  //Авторизован ли пользователь
    private String id;  //ID пользователя
    private String name; //Имя пользователя
    private String login; //Логин пользователя
    private String email; //Email пользователя
    private State state; //Состояние пользователя
    private String clientId; //ID клиента
    private String cardholderId; // Id держателя карты
    private String clientType;//Тип клиента
    private String emt_id; //id эмитента
    private String lang_id; // id языка
    private boolean isLnr; //признак подключения к ЛНР
    /**
     * Decides whether getCardHolderIdForSql returns the holder id or null; buildObject never
     * leaves it null, because AccessType.getById throws for unknown codes.
     */
    private AccessType accessType; //Тип доступа
    private String lastUpdate; //Дата обновления
    private String sl_in_debtor_sign; //признак возможности занесения в базу долга локального от юр. лица анониму
    private String sl_al_debtor_sign; //признак возможности занесения в базу долга локального от юр. лица по номеру карты
    private String ml_in_debtor_sign; //признак возможности занесения в базу долга локального от физ. лица анониму
    private String ml_al_debtor_sign; //признак возможности занесения в базу долга локального от физ. лица по номеру карты
    private boolean allowcreatedr; //признак возможности оформления заявок на зачисление
    private boolean time_credit_allow; //признак возможности оформления заявок на плановое зачисление
    private boolean allowcreateoil; //признак возможности оформления сообщений в Deal-центр
    private boolean allowCreateDD;  //Признак возможности создания долга по счету
    private boolean allowChangeHolder; //Признак возможности редактирования ФИО держателей карт
    private boolean allowLostCard; //Признак возможности восстанавливать или блокировать потерянные карты
    /**
     * buildObject fills this from the column currency_decimal_count.
     */
    private int priceDecimalCount; //Кол-во разрядов цен
    /**
     * RechargeTask.validate uses this count as the allowed scale for purses whose is_currency flag
     * is not 1.
     */
    private int amountDecimalCount; //Кол-во разрядов количества
    /**
     * RechargeTask.validate uses this count as the allowed scale for currency purses, e.g. 2 lets
     * 10.12 pass and rejects 10.125.
     */
    private int costDecimalCount; //Кол-во разрядов суммы
    private String emt_name; //Название эмитента, от которого получены услуги
    private String emt_contacts; //Телефон служб эмитента, от которого получены услуги
    private boolean subscribeOutOfDate; //Признак подключения к услуге после ее отключения
    /**
     * Boxed, but buildObject fills it from ResultSet.getDouble, which yields 0.0 for SQL NULL, so
     * objects read from the database never hold null here; only a direct constructor call can pass
     * null.
     */
    private Double typeOfBlocking; // Тип блокировки, выбранный клиентом
    private String subscribeEndDate; //дата конца подключения к услуге


    private boolean testClient;  //признак, что клиент тестовый
    private int canSendOCImm; // признак передачи доступности создания многоразовых ОЧ в ЛНР

    /**
     * There is no setter and buildObject passes false, so it is true only when the public
     * constructor is called with true directly, or in a copy of such an object.
     */
    private boolean oilMaxControl; // признак контроля ОЧ по максимальным лимитам

     private boolean hasRfid;  // признак наличия RFID у пользователя


    /**
     * Arguments are positional and not in field order (clientId comes before id, lnr follows
     * state), and buildObject depends on this exact order, so any reordered or added parameter
     * must be mirrored there.
     */
    public PWSUser(boolean loggedIn, String login, String clientId, String id, String name, String email, State state, boolean lnr, String lastUpdate, AccessType accessType, String cardholderId, String sl_in_debtor_sign, String sl_al_debtor_sign, String ml_in_debtor_sign, String ml_al_debtor_sign, String lang_id, String emt_id, String emt_name, String emt_contacts,
                   boolean allowcreatedr, boolean time_credit_allow, boolean allowcreateoil, boolean subscribeOutOfDate, Double typeOfBlocking, String subscribeEndDate, boolean testClient, int canSendOCImm, boolean allowCreateDD, boolean oilMaxControl,String clientType, boolean allowChangeHolder, boolean allowLostCard, int priceDecimalCount, int amountDecimalCount, int costDecimalCount, boolean hasRfid) {
        this.loggedIn = loggedIn;
        this.login = login;
        this.id = id;
        this.name = name;
        this.email = email;
        this.state = state;
        this.clientId = clientId;
        this.isLnr = lnr;
        this.accessType = accessType;
        this.cardholderId = cardholderId;
        this.lastUpdate = lastUpdate;
        this.sl_in_debtor_sign = sl_in_debtor_sign;
        this.sl_al_debtor_sign = sl_al_debtor_sign;
        this.ml_in_debtor_sign = ml_in_debtor_sign;
        this.ml_al_debtor_sign = ml_al_debtor_sign;
        this.lang_id = lang_id;
        this.emt_id = emt_id;
        this.emt_name = emt_name;
        this.emt_contacts = emt_contacts;
        this.allowcreatedr = allowcreatedr;
        this.time_credit_allow = time_credit_allow;
        this.allowcreateoil = allowcreateoil;
        this.subscribeOutOfDate = subscribeOutOfDate;
        this.typeOfBlocking = typeOfBlocking;
        this.subscribeEndDate = subscribeEndDate;
        this.testClient = testClient;
        this.canSendOCImm = canSendOCImm;
        this.allowCreateDD = allowCreateDD;
        this.oilMaxControl = oilMaxControl;
        this.clientType = clientType;
        this.allowChangeHolder = allowChangeHolder;
        this.allowLostCard = allowLostCard;
        this.priceDecimalCount = priceDecimalCount;
        this.amountDecimalCount = amountDecimalCount;
        this.costDecimalCount = costDecimalCount;
        this.hasRfid = hasRfid;
    }

    /**
     * A copy of a signed-in user with every field, for subclasses that wrap the user read by
     * authUser.
     */
    protected PWSUser(PWSUser user) {
        // Copies field by field; every reference field is a String, a Double or an enum, all
        // immutable, so later setter calls on either object leave the other unchanged. A new field
        // must be added here too, or copies will hold its default value.
        this.loggedIn = user.loggedIn;
        this.id = user.id;
        this.name = user.name;
        this.login = user.login;
        this.email = user.email;
        this.state = user.state;
        this.clientId = user.clientId;
        this.cardholderId = user.cardholderId;
        this.clientType = user.clientType;
        this.emt_id = user.emt_id;
        this.lang_id = user.lang_id;
        this.isLnr = user.isLnr;
        this.accessType = user.accessType;
        this.lastUpdate = user.lastUpdate;
        this.sl_in_debtor_sign = user.sl_in_debtor_sign;
        this.sl_al_debtor_sign = user.sl_al_debtor_sign;
        this.ml_in_debtor_sign = user.ml_in_debtor_sign;
        this.ml_al_debtor_sign = user.ml_al_debtor_sign;
        this.allowcreatedr = user.allowcreatedr;
        this.time_credit_allow = user.time_credit_allow;
        this.allowcreateoil = user.allowcreateoil;
        this.allowCreateDD = user.allowCreateDD;
        this.allowChangeHolder = user.allowChangeHolder;
        this.allowLostCard = user.allowLostCard;
        this.priceDecimalCount = user.priceDecimalCount;
        this.amountDecimalCount = user.amountDecimalCount;
        this.costDecimalCount = user.costDecimalCount;
        this.emt_name = user.emt_name;
        this.emt_contacts = user.emt_contacts;
        this.subscribeOutOfDate = user.subscribeOutOfDate;
        this.typeOfBlocking = user.typeOfBlocking;
        this.subscribeEndDate = user.subscribeEndDate;
        this.testClient = user.testClient;
        this.canSendOCImm = user.canSendOCImm;
        this.oilMaxControl = user.oilMaxControl;
        this.hasRfid = user.hasRfid;
    }

    /**
     * Comes from the logged_in column of the authorize cursor; a NULL there reads as false.
     */
    public boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Comes from column clientislnr; a NULL there reads as false.
     */
    public boolean isLnr() {
        return isLnr;
    }

    public void setLnr(boolean lnr) {
        isLnr = lnr;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    /**
     * Returns the stored id whatever the access type; getCardHolderIdForSql is the variant that
     * applies the access rule.
     */
    public String getCardHolderId() {
        return cardholderId;
    }

    public void setCardholderId(String cardholderId) {
        this.cardholderId = cardholderId;
    }

    /**
     * The language id (column LNG_ID), e.g. "ru".
     */
    public String getlang_id() {
        return lang_id;
    }

    /**
     * 0: the user decides whether a request is sent at once; 1: never sent at once; 2: always
     * sent at once.
     */
    public int getCanSendOCImm() {
        return canSendOCImm;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isAllowcreatedr() {
        return allowcreatedr;
    }

    public void setAllowcreatedr(boolean allowcreatedr) {
        this.allowcreatedr = allowcreatedr;
    }

    public boolean isTime_credit_allow() {
        return time_credit_allow;
    }

    public void setTime_credit_allow(boolean time_credit_allow) {
        this.time_credit_allow = time_credit_allow;
    }

    public boolean isAllowcreateoil() {
        return allowcreateoil;
    }

    public void setAllowcreateoil(boolean allowcreateoil) {
        this.allowcreateoil = allowcreateoil;
    }

    public boolean isAllowCreateDD() {
        return allowCreateDD;
    }

    public void setAllowCreateDD(boolean allowCreateDD) {
        this.allowCreateDD = allowCreateDD;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public boolean isAllowChangeHolder() {
        return allowChangeHolder;
    }

    public void setAllowChangeHolder(boolean allowChangeHolder) {
        this.allowChangeHolder = allowChangeHolder;
    }

    public boolean isAllowLostCard() {
        return allowLostCard;
    }

    public void setAllowLostCard(boolean allowLostCard) {
        this.allowLostCard = allowLostCard;
    }

    public int getPriceDecimalCount() {
        return priceDecimalCount;
    }

    public void setPriceDecimalCount(int priceDecimalCount) {
        this.priceDecimalCount = priceDecimalCount;
    }

    public int getAmountDecimalCount() {
        return amountDecimalCount;
    }

    public void setAmountDecimalCount(int amountDecimalCount) {
        this.amountDecimalCount = amountDecimalCount;
    }

    public int getCostDecimalCount() {
        return costDecimalCount;
    }

    public void setCostDecimalCount(int costDecimalCount) {
        this.costDecimalCount = costDecimalCount;
    }

    //Возвращает ID держателя для выборки карт и просмотра заявок (null при полном доступе)
    public String getCardHolderIdForSql () {
        String cardHolderId =  null;

        // FULL access yields null so no holder filter applies; every other type, and also a null
        // accessType, takes the else branch. Example: CARDS_ONLY with holder "42" returns "42",
        // FULL with holder "42" returns null.
        if (accessType == PWSUser.AccessType.FULL) {
            cardHolderId = null;
        } else {
            cardHolderId = getCardHolderId();
        }

        return cardHolderId;
    }

    /**
     * Client states keyed by the numeric code of column wbc_client_state; the codes run from 1 to
     * 5.
     */
    public enum State {
        CREATED(1),
        MAIL_SENT(2),
        ACTIVE(3),
        ACTIVE_SUBSCR(4),
        BLOCKED(5);

        private int id;

        State(int state) {
            this.id = state;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Linear scan over the five constants, package-private so raw codes are mapped only inside
         * this package. Example: 4 gives ACTIVE_SUBSCR, while 0, which getInt returns for a NULL
         * column, throws IllegalArgumentException.
         */
        static State getById(int id) {
            for (State state : values()) {
                if (state.getId() == id)
                    return state;
            }
            throw new IllegalArgumentException("No such user state: " + id);
        }
    }

    /**
     * Access levels keyed by the access_type column; code 0 is FULL.
     */
    public enum AccessType {
        FULL(0),
        CARDS_AND_ACCOUNT(1),
        CARDS_ONLY(2);

        private int id;

        AccessType(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Same lookup as State.getById: 2 gives CARDS_ONLY and 3 throws. Because getInt turns NULL
         * into 0, a NULL access_type maps to FULL instead of failing.
         */
        static AccessType getById(int id) {
            for (AccessType type : values()) {
                if (type.id == id)
                    return type;
            }
            throw new IllegalArgumentException("No such user access type: " + id);
        }
    }

    /**
     * Reads the row the cursor currently points at, so the caller must already have called next().
     * A missing column raises SQLException, and an unknown state or access code raises the
     * unchecked IllegalArgumentException, which passes straight out of authUser. Column wbc_id
     * goes to clientId and wbl_id goes to id.
     */
    public static PWSUser buildObject(ResultSet rs) throws SQLException {
        return new PWSUser(
                rs.getBoolean("logged_in"),
                rs.getString("login"),
                rs.getString("wbc_id"),
                rs.getString("wbl_id"),
                rs.getString("wbc_name"),
                rs.getString("wbc_email"),
                State.getById(rs.getInt("wbc_client_state")),
                rs.getBoolean("clientislnr"),
                rs.getString("Last_UPDATE"),
                AccessType.getById(rs.getInt("access_type")),
                rs.getString("card_holder_id"),
                rs.getString("sl_in_debtor_sign"),
                rs.getString("sl_al_debtor_sign"),
                rs.getString("ml_in_debtor_sign"),
                rs.getString("ml_al_debtor_sign"),
                rs.getString("LNG_ID"),
                rs.getString("EMT_ID"),
                rs.getString("emt_name"),
                rs.getString("emt_contacts"),
                rs.getBoolean("ALLOW_CREATE_DR"),
                rs.getBoolean("time_credit_allow"),
                rs.getBoolean("ALLOW_CREATE_OIL"),
                rs.getBoolean("SUBSCRIBE_OUT_OF_DATE"),
                rs.getDouble("TYPE_BLOCK_DESCRIBE"),
                rs.getString("SUBSCRIBE_END_DATE"),
                rs.getBoolean("TEST_CLIENT"),
                rs.getInt("CAN_SEND_OC_IMM"),
                rs.getBoolean("ALLOW_CREATE_DD"),
                false,   //Признак контроля max пороговых значений ОЧ пока не используется!
                rs.getString("CLIENT_TYPE"),
                rs.getBoolean("ALLOW_CHANGE_HOLDER"),
                rs.getBoolean("ALLOW_LOST_CARD"),
                rs.getInt("currency_decimal_count"),
                rs.getInt("amount_decimal_count"),
                rs.getInt("cost_decimal_count"),
                rs.getBoolean("has_rfid"));
    }

    /**
     * Returns the user when the database's cursor yields a row and null when it yields none;
     * naming and SQL failures propagate to the caller. Login, password and IP address are sent as
     * bind parameters 2, 3 and 4.
     */
    public static PWSUser authUser(String login, String password, String schemaDB, String ipAddress) throws NamingException, SQLException {
        log.debug("PWSUser authUser");
        // schemaDB is spliced into the call text, not bound, so it must be a bare schema name;
        // with "pws" the text becomes {?=call pws.pws_utils.authorize(?,?,?)}.
        String sql = String.format("{?=call %s.pws_utils.authorize(?,?,?)}", schemaDB);
        Connection conn = null;
        CallableStatement cs = null;
        ResultSet rs = null;
        DataSource pool = null;

        try {
            // Creates a fresh JNDI context and looks up the pool on every call; if the name is not
            // bound, NamingException is thrown to the caller.
            Context jndiContext = new InitialContext();
            pool = (DataSource) jndiContext.lookup("java:comp/env/jdbc/pws");
            conn = pool.getConnection();
            cs = conn.prepareCall(sql);
            // The function result is registered as an Oracle REF CURSOR, which ties this call to
            // the Oracle driver; it is read back with getObject and cast to ResultSet.
            cs.registerOutParameter(1, OracleTypes.CURSOR);
            cs.setString(2, login);
            cs.setString(3, password);
            cs.setString(4, ipAddress);
            cs.execute();
            rs = (ResultSet) cs.getObject(1);
            PWSUser user = null;
            // Only the first row is read; any further rows are ignored.
            if (rs.next()) {
                user = PWSUser.buildObject(rs);
                log.debug(user);
            }
            // Closes on the success path and clears the variable, so the finally block does not
            // close it a second time.
            conn.close();
            conn = null;

            return user;  //При неуспешной авторизации получаем null
        } finally {
            // Close failures here are only logged, so they do not replace the returned user or an
            // exception already in flight.
            try {
                if (rs != null) rs.close();
                if (cs != null) cs.close();
            } catch (SQLException e) {
                log.error(e);
            }
            // Still holds a live connection only when the try block left early through an
            // exception.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error(e);
                }
                conn = null;
            }
        }
    }
}
