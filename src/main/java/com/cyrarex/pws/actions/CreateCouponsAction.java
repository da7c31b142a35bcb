/*
 * Drives the coupon order page on top of a CouponService kept in the HTTP session, so the order
 * being built survives between requests. prepareData puts the client's products on every page.
 * loadPage handles deletes and always lists the unconfirmed requests, while loadHandler handles
 * create and send. Every path forwards back to the same input page. A create turns the form into a
 * coupon group with its holder, and a send needs at least one unconfirmed request and a free
 * security code.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.ValidationUtils;
import com.cyrarex.pws.blogic.coupon.CouponService;
import com.cyrarex.pws.blogic.coupon.GroupCoupons;
import com.cyrarex.pws.blogic.coupon.HolderCoupons;
import com.cyrarex.pws.blogic.coupon.RequestForCreation;
import com.cyrarex.pws.blogic.coupon.SecurityCode;
import com.cyrarex.pws.forms.CreateCouponsForm;

import java.math.RoundingMode;
import java.sql.Date;
import java.time.LocalDate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Page of the current coupon order: oper=create adds the validated form to it as a group of
 * coupons, oper=delete deletes its request delID, oper=send sends it with a reserved security code.
 */
public class CreateCouponsAction extends TemplateAction {

    // the session's service, created on first use as RequestsCouponsAction does
    private CouponService getCouponService(HttpServletRequest req) {
        // The service is looked up under the session key "couponService". If there is none, a new
        // one is bound to the current user and stored, so later requests of the same session reuse
        // it and its order.
        CouponService couponService = (CouponService) req.getSession().getAttribute("couponService");
        if (couponService == null) {
            couponService = new CouponService(getUser(req));
            req.getSession().setAttribute("couponService", couponService);
        }
        return couponService;
    }

    @Override
    protected void prepareData(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req,
                               HttpServletResponse res) throws Exception {
        req.setAttribute("products", getCouponService(req).findProductByClientId());
    }

    @Override
    protected ActionForward loadPage(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req,
                                     HttpServletResponse res) throws Exception {
        CouponService couponService = getCouponService(req);
        String delID = req.getParameter("delID");
        // delID is turned into a number only after validateUnsignedInteger accepts it. Any other
        // oper, or a missing or rejected delID, skips the delete.
        if ("delete".equals(req.getParameter("oper")) && ValidationUtils.validateUnsignedInteger(delID)) {
            // A null result, for an id with no request, deletes nothing.
            RequestForCreation request = couponService.findRequestForCreationById(Integer.valueOf(delID));
            // only the user's own request
            if (request != null && getUser(req).getId().equals(String.valueOf(request.getLoginId()))) {
                couponService.deleteRequestForCreate(request);
            }
        }
        // The list is read after the delete, so it no longer holds the deleted request.
        req.setAttribute("unconfirmedList", couponService.findUnconfirmedRequest());
        return mapping.getInputForward();
    }

    // create and send; a delete is done by loadPage, where the input forward leads
    @Override
    protected ActionForward loadHandler(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req,
                                        HttpServletResponse res) throws Exception {
        PWSUser user = getUser(req);
        CouponService couponService = getCouponService(req);
        ActionMessages messages = new ActionMessages();
        String error = null;
        if ("create".equals(req.getParameter("oper"))) {
            // The success message is added only after addRequestToOrder returns. An exception from
            // buildGroup or from the add propagates and leaves no message.
            couponService.addRequestToOrder(buildGroup((CreateCouponsForm) actionForm, couponService, user));
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(user.getTransText(
                    "Заявка добавлена в заказ. После проверки не забудьте отправить заказ."), false));
        } else if (!"send".equals(req.getParameter("oper"))) {
            // When oper is neither create nor send, the page is shown again without saving any
            // message.
            return mapping.getInputForward();
        } else if (couponService.findUnconfirmedRequest().isEmpty()) {
            error = "Нет заявок для отправки";
        } else if (!couponService.checkFreeSecurityCodeNumber(user.getClientId())) {
            error = "Нет свободного кода безопасности. Обратитесь к администратору.";
        } else {
            // The reserved code is passed to sendOrder, and its number is shown to the user in the
            // message. newOrder runs only after sendOrder returns without an exception.
            SecurityCode code = couponService.reserveSecurityCodeNumber(Integer.valueOf(user.getClientId()));
            couponService.sendOrder(code);
            couponService.newOrder();
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(
                    user.getTransText("Заказ отправлен. Код безопасности:") + " " + code.getCodeNumber(), false));
        }
        // An error is translated and saved under the "result" key via saveErrors. In that case the
        // messages object held nothing before, so no global message goes with it.
        if (error == null) {
            saveMessages(req, messages);
        } else {
            messages.add("result", new ActionMessage(user.getTransText(error), false));
            saveErrors(req, messages);
        }
        return mapping.getInputForward();
    }

    /**
     * The group the form asks for, in work from today for lifeTime days, for the holder of that
     * name, phone and e-mail (saved as a new one when there is none).
     */
    private GroupCoupons buildGroup(CreateCouponsForm form, CouponService couponService, PWSUser user)
            throws Exception {
        HolderCoupons holder = new HolderCoupons();
        // An existing holder with the same name, phone and e-mail supplies the id. The holder is
        // saved before the group refers to it.
        holder.setId(couponService.findIdHolderCoupons(form.getNameHolder(), form.getPhoneHolder(),
                form.getEmailHolder()));
        holder.setLoginId(Integer.valueOf(user.getId()));
        holder.setName(form.getNameHolder());
        holder.setPhone(form.getPhoneHolder());
        holder.setEmail(form.getEmailHolder());
        couponService.saveHolderCoupons(holder);

        GroupCoupons group = new GroupCoupons();
        group.setProduct(couponService.findProductById(Integer.valueOf(form.getProductId())));
        group.setHolder(holder);
        // A form without a limit type falls back to "unitType".
        group.setTypeLimitId(form.getTypeLimitId() == null ? "unitType" : form.getTypeLimitId());
        group.setFixPrice(form.getFixPrice());
        group.setNominal(Integer.parseInt(form.getNominal()));
        group.setCouponCount(Integer.parseInt(form.getDeclaredAmount()));
        // The client's price is rounded to the user's price decimals with HALF_DOWN. At 2
        // decimals, 12.345 becomes 12.34 and 12.346 becomes 12.35.
        group.setPrice(couponService.getClientPrice(group.getProduct())
                .setScale(user.getPriceDecimalCount(), RoundingMode.HALF_DOWN));
        group.setSendToEmail(form.getSendToEmail());
        group.setSendToPhone(form.getSendToPhone());
        // Today counts as the first day. A lifeTime of 1 expires today, and a lifeTime of 30
        // expires 29 days from now.
        group.setDateExpiration(Date.valueOf(LocalDate.now().plusDays(Integer.parseInt(form.getLifeTime()) - 1)));
        return group;
    }
}
