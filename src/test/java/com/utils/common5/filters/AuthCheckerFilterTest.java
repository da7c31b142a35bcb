/*
 * Tests how AuthCheckerFilter treats requests by servlet path. filter initialises a new filter
 * with the given exclude list, sends one request through it, and records in order each status
 * passed to sendError and each call of the chain's doFilter, joined with commas. A request for a
 * .jsp page under /pages should get 404 unless it is in the exclude list, and everything else
 * reaches the chain.
 */
package com.utils.common5.filters;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import testutil.Fakes;

public class AuthCheckerFilterTest {

    /** What happened to a request for the path: "chain" or the error status sent. */
    private String filter(String path, String exclude) throws Exception {
        List<String> outcome = new ArrayList<String>();
        AuthCheckerFilter filter = new AuthCheckerFilter();
        // The exclude string is what the filter config answers for its init parameter; null means
        // no exclusions.
        filter.init(Fakes.fake(FilterConfig.class, "getInitParameter", exclude));
        filter.doFilter(Fakes.fake(HttpServletRequest.class, "getServletPath", path),
                Fakes.fake(HttpServletResponse.class, "sendError", (java.util.function.Function<Object[], Object>) args -> outcome.add("" + args[0])),
                Fakes.fake(FilterChain.class, "doFilter", (java.util.function.Function<Object[], Object>) args -> outcome.add("chain")));
        return String.join(",", outcome);
    }

    @Test
    public void directJspRequestsAnswer404ExceptIndexAndExcluded() throws Exception {
        assertEquals("404", filter("/pages/home.jsp", null));
        // /index.jsp and a .do path both go on to the chain.
        assertEquals("chain", filter("/index.jsp", null));
        assertEquals("chain", filter("/home.do", null));
        // Spaces around the listed paths are ignored, and case is too: "/pages/Open.JSP" matches
        // "/pages/open.jsp".
        assertEquals("chain", filter("/pages/Open.JSP", " /pages/login.jsp , /pages/open.jsp"));
        // An exclude list that does not contain the path still gives 404.
        assertEquals("404", filter("/pages/home.jsp", "/pages/login.jsp,/pages/open.jsp"));
    }
}
