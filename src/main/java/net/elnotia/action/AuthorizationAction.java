/*
 * Base for actions that check the session's user against an Operation. hasPermissions both decides
 * and fills the user field, so subclasses must call it before they read user.
 */
package net.elnotia.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.elnotia.logic.Operation;
import net.elnotia.logic.PWSUser;

public class AuthorizationAction {

	protected PWSUser user;

	/**
	 * With no session user the result is false. RECHARGE, DEBIT and BLOCK_CARD each need their own
	 * flag, and every other operation passes.
	 */
	protected boolean hasPermissions(HttpServletRequest request, Operation operation) {
		HttpSession session = request.getSession(true);
		user = (PWSUser)session.getAttribute("user");
		if (user == null){
			return false;
		}
		switch (operation){
		case RECHARGE:
			if (!user.isAllowcreatedr()){
				return false;
			}
			break;
		case DEBIT:
			if (!user.isAllowCreateDD()){
				return false;
			}
			break;
        case BLOCK_CARD:
            if (!user.isAllowLostCard()){
                return false;
            }
            break;
        default:
            break;
        }
		
		return true;
	}

}
