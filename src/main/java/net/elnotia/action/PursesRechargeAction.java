/*
 * Returns the balances usable by a recharge or a debit on one card of the logged-in user. The
 * session permission check runs first. Then RECHARGE reads account balances and DEBIT reads purse
 * balances through Account, and other operations get 405.
 */
package net.elnotia.action;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import net.elnotia.logic.Account;
import net.elnotia.logic.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/purses/{operation}/{card}")
public class PursesRechargeAction extends AuthorizationAction {
	
	private static Log log = LogFactory.getLog(PursesRechargeAction.class);
	
	@GET
	@Produces("application/json")
	public List<Account> getAccount(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("operation") Operation operation, 
			@PathParam("card") String cardNumber
			) throws IOException, NamingException, SQLException{
		
		List<Account> purses;
		
		response.setCharacterEncoding("utf-8");
		
		String schemaDB = request.getServletContext().getInitParameter("schemaDB");
		
		// This call fills user, whose client id and card holder id limit both queries to the
		// user's own cards.
		if (!hasPermissions(request, operation))
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No permission");
			return null;
		}
		
		try
		{
			// The card number comes straight from the path; if it does not belong to this client
			// and holder, the queries return an empty list rather than an error.
			if (operation == Operation.RECHARGE){
				purses = Account.findAccountsForRecharge(user.getClientId(), cardNumber, user.getCardHolderIdForSql(), schemaDB);
				return purses;
			} else if (operation == Operation.DEBIT){
				purses = Account.findPursesForDebit(user.getClientId(), cardNumber, user.getCardHolderIdForSql(), schemaDB);
				return purses;
			} else {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return null;
			}
		}catch (Exception e){
			log.error(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;			
		}
	}

}
