package com.utils.common5.struts;

import com.cyrarex.pws.PWSUser;
import com.utils.common5.filters.UserPrincipalFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;

/**
 * Struts action with access to the signed-in portal user.
 */
public class BaseAction extends Action {

    /**
     * The user kept in the session, or null when there is no session or no user in it.
     */
    protected PWSUser getUser(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session == null) {
            return null;
        }
        Object user = session.getAttribute(UserPrincipalFilter.USER_ATTRIBUTE);
        return (user instanceof PWSUser) ? (PWSUser) user : null;
    }
}
