/*
 * Guards every request except the sign-in path. It looks up the user in the existing session
 * without creating one, and redirects to the sign-in path under the context path when no user is
 * found. Otherwise it passes on a request wrapper whose getUserPrincipal returns that user.
 */
package com.utils.common5.filters;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Makes request.getUserPrincipal() return the signed-in portal user kept in the session, and
 * sends requests without one to the sign-in page (init parameter "login").
 */
public class UserPrincipalFilter implements Filter {

    /** The session attribute that holds the portal user. */
    public static final String USER_ATTRIBUTE = "userPrinipal";

    /**
     * The servlet path of the sign-in page, from the "login" init parameter; compared with
     * getServletPath and also used as the redirect target.
     */
    private String loginPath;

    public void init(FilterConfig config) throws ServletException {
        loginPath = config.getInitParameter("login");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
        HttpServletRequest req = (HttpServletRequest) request;
        // The sign-in request itself is let through, otherwise a user who has not signed in would
        // be redirected to it endlessly.
        if (req.getServletPath().equals(loginPath)) {
            chain.doFilter(request, response);
            return;
        }
        HttpSession session = req.getSession(false);
        final Principal user = session == null ? null : (Principal) session.getAttribute(USER_ATTRIBUTE);
        if (user == null) {
            ((HttpServletResponse) response).sendRedirect(req.getContextPath() + loginPath);
            return;
        }
        chain.doFilter(new HttpServletRequestWrapper(req) {
            @Override
            public Principal getUserPrincipal() {
                return user;
            }
        }, response);
    }

    public void destroy() {
    }
}
