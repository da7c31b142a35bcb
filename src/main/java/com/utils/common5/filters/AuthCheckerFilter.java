/*
 * Servlet filter that, for each request, either passes it down the chain or answers 404, judging
 * only by the servlet path. It reads the configuration saved by init on every call, so the
 * container must call init before doFilter.
 */
package com.utils.common5.filters;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Blocks direct requests to JSP pages with a 404, except for paths ending in
 * "index.jsp" and paths listed in the comma-separated "exclude" init parameter.
 */

public class AuthCheckerFilter implements Filter {

  private FilterConfig filterConfig = null;

  private Log log = LogFactory.getLog(this.getClass());

  public AuthCheckerFilter() {

  }

  public void init(FilterConfig config) throws ServletException {
    this.filterConfig = config;
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    String extension = null;
    String servletPath = req.getServletPath();
    try {
      // The extension is everything after the first dot, so "/a/page.jsp" gives "jsp" but
      // "/v1.0/page.jsp" gives "0/page.jsp" and skips the JSP check. With no dot, indexOf returns
      // -1 and the whole path is used.
      extension = servletPath.substring(servletPath.indexOf(".") + 1, servletPath.length());
    } catch (Exception e) {
      extension = null;
    }

    String exclude = this.filterConfig.getInitParameter("exclude");
    if (null != exclude) {
      StringTokenizer st = new StringTokenizer(exclude, ",");
      while (st.hasMoreElements()) {
        String elem = st.nextToken();
        // Matches whole paths, ignoring case and surrounding spaces, so an entry " /Login.jsp "
        // lets "/login.jsp" through.
        if (servletPath.trim().equalsIgnoreCase(elem.trim())) {
          chain.doFilter(req, res);
          return;
        }
      }
    }
    // The extension test ignores case but endsWith does not, so "/INDEX.JSP" still gets the 404.
    if ("jsp".equalsIgnoreCase(extension) && !servletPath.endsWith("index.jsp")) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else {
      chain.doFilter(req, res);
    }
  }
  public void destroy() {

  }

}
