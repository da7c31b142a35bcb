/*
 * Reads, per service, the balances a client can still use on one card from a JNDI data source, and
 * wraps each row as an Account with a service id, name and balance. Each finder looks up the pool,
 * replaces every %schemaDB% marker in its SQL with the schema name and binds card number, client
 * id and a third value. It then maps the rows through buildObject and closes its statement and
 * connection. Balances already subtract requests still pending, so they show what remains to be
 * spent.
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

public class Account {


	
	private static Log log = LogFactory.getLog(Account.class);
	
	/**
	 * Single-service query whose parameters are card number, client id and service id. An account
	 * counts only if its card has cardstate_number 1 and its purse belongs to a schema of type 1.
	 * Balance is the account balance plus time credit minus the recharge requests with state below
	 * 3, for example 100 + 20 - 30 = 90.
	 */
	private static final String ACCOUNT_FOR_RECHARGE = "SELECT s.service_id_web AS id,\n" +
			"       s.service_name AS NAME,\n" +
			"       a.balance + a.time_credit -\n" +
			"       (SELECT NVL(SUM(drr.amount), 0)\n" +
			"        FROM   %schemaDB%.pws_dr_request drr\n" +
			"        WHERE  drr.wbc_id = a.client_id_web\n" +
			"        AND    drr.service_id_web = a.service_id_web\n" +
			"        AND    drr.request_state_id < 3 /*0 - create, 1 - send to OC, 2 - recieve in OC*/\n" +
			"        ) AS balance\n" +
			"FROM   (SELECT acc.*\n" +
			"        FROM   %schemaDB%.account acc,\n" +
			"               %schemaDB%.purse   prs,\n" +
			"               %schemaDB%.SCHEMA  sch,\n" +
			"               %schemaDB%.card    crd\n" +
			"        WHERE  crd.card_number = ?\n" +
			"        AND    acc.client_id_web = ?\n" +
			"\n" +
			"        AND    crd.cardstate_number = 1\n" +
			"        AND    sch.schema_type = 1\n" +
			"        AND    prs.card_number = crd.card_number\n" +
			"        AND    prs.schema_number = sch.schema_number\n" +
			"        AND    acc.client_id_web = crd.client_id_web \n" +
			"        AND    acc.service_id_web = prs.service_id_web) a,\n" +
			"       %schemaDB%.service s\n" +
			"WHERE  a.service_id_web = s.service_id_web\n" +
			"AND    s.service_id_web = ?";
	
	/**
	 * Debit query over purses rather than accounts: the purse balance minus the debit requests for
	 * that card and service with state below 3. The third parameter is the card holder id. When it
	 * is null, both sides of the NVL comparison reduce to the card's own holder id, so every
	 * holder matches. When it is 7, only cards whose holder id is 7 match, and a missing holder id
	 * is read as 0.
	 */
	private static final String PURSE_FOR_DEBIT = "SELECT srv.service_id_web AS id,\n" +
			"       srv.service_name AS NAME,\n" +
			"       prs.balance - (SELECT NVL(SUM(ddr.amount), 0)\n" +
			"                      FROM   %schemaDB%.pws_dd_request ddr\n" +
			"                      WHERE  ddr.card_number = prs.card_number\n" +
			"                      AND    ddr.service_id_web = prs.service_id_web\n" +
			"                      AND    ddr.request_state_id < 3) AS balance\n" +
			"FROM   %schemaDB%.purse   prs,\n" +
			"       %schemaDB%.SCHEMA  sch,\n" +
			"       %schemaDB%.service srv,\n" +
			"       %schemaDB%.card    crd\n" +
			"WHERE  prs.card_number = ?\n" +
			"AND    crd.client_id_web = ?\n" +
			"AND    prs.card_number = crd.card_number\n" +
			"AND    prs.service_id_web = srv.service_id_web\n" +
			"AND    prs.schema_number = sch.schema_number\n" +
			"AND    sch.schema_type = 1\n" +
			"AND    NVL(crd.card_holder_id, 0) = NVL(?, NVL(crd.card_holder_id, 0))\n" +
			"ORDER  BY srv.service_id_web";
	
	/**
	 * Same balance rule as ACCOUNT_FOR_RECHARGE, but for every service of the card and ordered by
	 * service id. Its third parameter is the card holder filter described for PURSE_FOR_DEBIT, not
	 * a service id.
	 */
	private static final String ACCOUNTS_FOR_RECHARGE = "SELECT s.service_id_web AS id,\n" +
			"       s.service_name AS NAME,\n" +
			"       a.balance + a.time_credit -\n" +
			"       (SELECT NVL(SUM(drr.amount), 0)\n" +
			"        FROM   %schemaDB%.pws_dr_request drr\n" +
			"        WHERE  drr.wbc_id = a.client_id_web\n" +
			"        AND    drr.service_id_web = a.service_id_web\n" +
			"        AND    drr.request_state_id < 3 /*0 - create, 1 - send to OC, 2 - receive in OC*/\n" +
			"        ) AS balance\n" +
			"FROM   (SELECT acc.*\n" +
			"        FROM   %schemaDB%.account acc,\n" +
			"               %schemaDB%.purse   prs,\n" +
			"               %schemaDB%.SCHEMA  sch,\n" +
			"               %schemaDB%.card    crd\n" +
			"        WHERE  crd.card_number = ?\n" +
			"        AND    acc.client_id_web = ?\n" +
			"        AND    NVL(crd.card_holder_id, 0) = NVL(?, NVL(crd.card_holder_id, 0))\n" +
			"        AND    crd.cardstate_number = 1\n" +
			"        AND    sch.schema_type = 1\n" +
			"        AND    prs.card_number = crd.card_number\n" +
			"        AND    prs.schema_number = sch.schema_number\n" +
			"        AND    acc.client_id_web = crd.client_id_web \n" +
			"        AND    acc.service_id_web = prs.service_id_web) a,\n" +
			"       %schemaDB%.service s\n" +
			"WHERE  a.service_id_web = s.service_id_web\n" +
			"ORDER  BY s.service_id_web";

	public static void main (String[] args){
		
		System.out.println(ACCOUNT_FOR_RECHARGE);
		
	}
    
	public Account(String serviceID, String serviceName, double balance) {
		super();
		this.serviceID = serviceID;
		this.serviceName = serviceName;
		this.balance = balance;
	}

	public String getServiceID() {
		return serviceID;
	}
	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public double getBalance() {
		return balance;
	}
	public void setBalance(double balance) {
		this.balance = balance;
	}

	/**
	 * Returns an empty list, not null, when no row matches.
	 */
	public static List<Account> findAccountsForRecharge(String clientID, String card_number, String cardHolderId, String schemaDB)
    		throws NamingException, SQLException 
    {
    	Connection conn = null;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	DataSource pool = null;
    	
    	ArrayList<Account> accounts = new ArrayList<Account>();
    	
    	try {
    		Context jndiContext = new InitialContext();
    		pool = (DataSource)jndiContext.lookup("java:comp/env/jdbc/pws");
    		conn = pool.getConnection();
    	
    		ps = conn.prepareStatement(ACCOUNTS_FOR_RECHARGE.replace("%schemaDB%", schemaDB) );
			ps.setString(1, card_number);
			ps.setString(2, clientID);
			ps.setString(3, cardHolderId);

    		rs = ps.executeQuery();
    		log.debug("rs = " + rs);
    		while (rs.next()){    			
    			accounts.add(buildObject(rs));
    		}
    		// Closing and nulling the connection on success keeps the finally block from closing
    		// it twice. When the query throws, the finally block still closes it, logging rather
    		// than rethrowing any close error.
    		conn.close();
    		conn = null;    	
	    	
    	} finally  {
    		if (ps != null) ps.close();
    		if (conn != null)
    		{
    			try { conn.close(); } catch (SQLException e) {log.error(e);}
    			conn = null;
    		}
    	}
    	
    	return accounts;
    }

	/**
	 * Like findAccountsForRecharge, this yields an empty list when nothing matches, and its rows
	 * come in service id order.
	 */
	public static List<Account> findPursesForDebit(String clientID, String card_number, String cardHolderId, String schemaDB)
    		throws NamingException, SQLException 
    {
    	Connection conn = null;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	DataSource pool = null;
    	
    	ArrayList<Account> purses = new ArrayList<Account>();
    	
    	try {
    		Context jndiContext = new InitialContext();
    		pool = (DataSource)jndiContext.lookup("java:comp/env/jdbc/pws");
    		conn = pool.getConnection();
    	
    		ps = conn.prepareStatement(PURSE_FOR_DEBIT.replace("%schemaDB%", schemaDB) );
			ps.setString(1, card_number);
			ps.setString(2, clientID);
			ps.setString(3, cardHolderId);

    		rs = ps.executeQuery();
    		log.debug("rs = " + rs);
    		while (rs.next()){    			
    			purses.add(buildObject(rs));
    		}
    		conn.close();
    		conn = null;    	
	    	
    	} finally  {
    		if (ps != null) ps.close();
    		if (conn != null)
    		{
    			try { conn.close(); } catch (SQLException e) {log.error(e);}
    			conn = null;
    		}
    	}
    	
    	return purses;
    }

    
	/**
	 * Returns null when the card, client and service give no row, and only the first row
	 * otherwise.
	 */
	public static Account findAccountForRecharge(String clientID, String card_number, String serviceID, String schemaDB)
    		throws NamingException, SQLException 
    {
    	Connection conn = null;
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	DataSource pool = null;
    	Account account = null;
    	
    	try {
    		Context jndiContext = new InitialContext();
    		pool = (DataSource)jndiContext.lookup("java:comp/env/jdbc/pws");
    		conn = pool.getConnection();
    	
    		ps = conn.prepareStatement( ACCOUNT_FOR_RECHARGE.replace("%schemaDB%", schemaDB) );
			ps.setString(1, card_number);
			ps.setString(2, clientID);
			ps.setString(3, serviceID);

    		rs = ps.executeQuery();
    		log.debug("rs = " + rs);
    		if (rs.next()){
    			account = buildObject(rs);
    		}
    		conn.close();
    		conn = null;    	
	    	
    	} finally  {
    		if (ps != null) ps.close();
    		if (conn != null)
    		{
    			try { conn.close(); } catch (SQLException e) {log.error(e);}
    			conn = null;
    		}
    	}
    	
    	return account;
    }


    private static Account buildObject(ResultSet rs) throws SQLException
    {
    	// Columns are read by their SQL aliases; JDBC matches column labels without regard to
    	// case, so "name" finds the NAME alias, and a SQL NULL balance becomes 0.0.
    	Account result = new Account(rs.getString("id"), rs.getString("name"), rs.getDouble("balance"));
    	
    	return result;
    }
	
	private String serviceID;
	private String serviceName;
	private double balance;
}
