/*
 * Shows the list of coupon creation requests. It sets the page size from the request, defaulting
 * to 50 rows. It keeps one CouponService per session, created for the current user on first use.
 * Each load stores a fresh list from that service in the session for the page.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.coupon.CouponService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RequestsCouponsAction extends TemplateAction {
    @Override
    protected ActionForward loadPage(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req, HttpServletResponse res) throws Exception {
        String numRows = req.getParameter("numRows");
        if (numRows == null) numRows = "50";
        req.setAttribute("numRows", numRows);

        PWSUser user = getUser(req);

        // The service is reused from the session; it is created with the user only when absent, so
        // later requests in the session keep that first instance.
        CouponService couponService = (CouponService) req.getSession().getAttribute("couponService");
        if (couponService == null){
            couponService = new CouponService(user);
            req.getSession().setAttribute("couponService", couponService);
        }

        req.getSession().setAttribute("requestForCreationList", couponService.findRequestForCreation()) ;

        return mapping.getInputForward();
    }

}
