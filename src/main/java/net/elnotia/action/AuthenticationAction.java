/*
 * Logs a user in over POST, with the login taken from the path and the password from a form field.
 * On success it keeps the resulting PWSUser in the HTTP session under "user", where the
 * authorization checks of the other actions read it. Failures send 401 or 500 through sendError
 * and return null.
 */
package net.elnotia.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import net.elnotia.logic.PWSUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/auth/{login}/")
public class AuthenticationAction {

	private Log log = LogFactory.getLog(AuthenticationAction.class);

	@POST
	@Produces("application/json")
	public PWSUser authUser(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("login") String login,
			@FormParam("password") String password) throws IOException 
	{
		// Any earlier session is dropped and a new one is made, so no user from a previous login
		// stays attached while this one is checked.
		HttpSession session = request.getSession(false);
		if (session != null) session.invalidate();
		session = request.getSession(true);
		session.setAttribute("user", null);
		String schemaDB = request.getServletContext().getInitParameter("schemaDB");
		String ipAddress = request.getRemoteAddr();
		
		try{
			
			response.setCharacterEncoding("utf-8");
			
			PWSUser user = PWSUser.authUser(login, password, schemaDB, ipAddress);
			
			if (user == null || !user.getLoggedIn() ){				
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "authentication error");
				return null;
			}
			// A logged-in user whose state is anything other than ACTIVE_SUBSCR is refused with
			// 401 and is never stored in the session.
			if(user.getState() != PWSUser.State.ACTIVE_SUBSCR){
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "authentication error: client doesn't subscribed");
				return null;
			}
			
			session.setAttribute("user", user);
			return user;
			
		}catch(Exception e){
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			log.error(e);
		}
		return null;
	}

}
