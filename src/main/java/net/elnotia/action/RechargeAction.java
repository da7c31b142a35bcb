/*
 * Creates a recharge or debit task for one purse of a card, with the amount taken from the path,
 * and returns an int. That int is the new task id on success, the validation code on rejected
 * input, or -1 or RechargeDebitTask.ERR_ID on other failures, with a matching error status sent
 * alongside. Validation must pass before the task is saved.
 */
package net.elnotia.action;

import java.io.IOException;
import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import net.elnotia.logic.DebitTask;
import net.elnotia.logic.Operation;
import net.elnotia.logic.RechargeDebitTask;
import net.elnotia.logic.RechargeTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/{operation}/{card}/{purseID}/{value}")
public class RechargeAction extends AuthorizationAction {
	
	private static Log log = LogFactory.getLog(RechargeAction.class);
	    
	@POST
	@Produces("application/json")
	public int putRecharge(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@PathParam("operation") Operation operation,
			@PathParam("card") String cardNumber,
			@PathParam("purseID") String purseID,
			@PathParam("value") BigDecimal value
			) 
	throws IOException
	{
		
		response.setCharacterEncoding("utf-8");
		String schemaDB = request.getServletContext().getInitParameter("schemaDB");
		
		if (!hasPermissions(request, operation))
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No permission");
			return -1;
		} 
		
		RechargeDebitTask task;
		
		// Both task kinds get the same ids from the session user, so the operation only decides
		// which RechargeDebitTask subclass validates and saves.
		if (operation == Operation.RECHARGE){
			task =new RechargeTask(user.getId(), user.getClientId(), user.getCardHolderIdForSql(), cardNumber, purseID, value);
		} else if (operation == Operation.DEBIT)
		{
			task =new DebitTask(user.getId(), user.getClientId(), user.getCardHolderIdForSql(), cardNumber, purseID, value);
		} else {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return -1;
		}
		
		
		try{
			int codeError = task.validate(user, schemaDB);
			// validate signals success with 200; any other code is sent as the message of a 400
			// and also returned, so a caller can read it either way.
			if (codeError != 200){
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(codeError));
				return codeError;
			}
			
			int newTaskId = task.save(schemaDB);
			if (newTaskId != RechargeDebitTask.ERR_ID ){
				return newTaskId;
			}
			
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(RechargeDebitTask.ERR_ID));
			return RechargeDebitTask.ERR_ID;
			
		}catch (Exception e){
			log.error(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(RechargeDebitTask.ERR_ID));
		}
		return RechargeDebitTask.ERR_ID;
	}

}
