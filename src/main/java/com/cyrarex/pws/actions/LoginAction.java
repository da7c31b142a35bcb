/*
 * Signs a user into the portal. A POST with login and password first discards any existing
 * session. It then authenticates against the schema named by the schemaDB context parameter. On
 * success it stores a portal user built from the result in a new session and goes to the home
 * forward; every other outcome shows the login page.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.utils.common5.filters.UserPrincipalFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Portal sign-in: the same check as the REST sign-in (pws_utils.authorize, a subscribed client),
 * then the portal user is kept in the session.
 */
public class LoginAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest req, HttpServletResponse res) throws Exception {
        // A GET or any other non-POST request only shows the login form and leaves the session as
        // it is.
        if (!"POST".equalsIgnoreCase(req.getMethod())) {
            return mapping.getInputForward();
        }
        // Each attempt starts a new session: nothing of the previous user is kept.
        HttpSession old = req.getSession(false);
        // Because this runs before authentication, a failed attempt also ends the previous user's
        // session.
        if (old != null) old.invalidate();
        String schemaDB = getServlet().getServletContext().getInitParameter("schemaDB");
        net.elnotia.logic.PWSUser user = net.elnotia.logic.PWSUser.authUser(req.getParameter("login"),
                req.getParameter("password"), schemaDB, req.getRemoteAddr());
        // A null result, a user who is not logged in and a client outside the ACTIVE_SUBSCR state
        // all get the same message, so the page does not tell which check failed.
        if (user == null || !user.getLoggedIn() || user.getState() != PWSUser.State.ACTIVE_SUBSCR) {
            ActionMessages errors = new ActionMessages();
            errors.add("login", new ActionMessage("Неверный логин или пароль, либо клиент не подключен к услуге", false));
            saveErrors(req, errors);
            return mapping.getInputForward();
        }
        // getSession() creates the new session here, because the old one was invalidated above.
        req.getSession().setAttribute(UserPrincipalFilter.USER_ATTRIBUTE, new PWSUser(user));
        return mapping.findForward("home");
    }
}
