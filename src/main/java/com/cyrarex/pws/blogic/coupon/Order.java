/*
 * Collects a login's requests for creation in a list and records whether the order has been sent;
 * toString reports that flag with the request count.
 */
package com.cyrarex.pws.blogic.coupon;

import com.cyrarex.pws.mappers.DomainObjectKeyInt;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests for creation a login collects; sent together (ordered) with a security code.
 */
public class Order extends DomainObjectKeyInt {

    private Integer loginId;
    private Integer clientWebId;
    private boolean ordered;
    /**
     * Created empty and has no setter, so it is never null; the getter hands out this same list,
     * so a caller's edits change the order itself.
     */
    private List<RequestForCreation> requestForCreationList = new ArrayList<RequestForCreation>();

    public void addRequest(RequestForCreation requestForCreation) {
        requestForCreationList.add(requestForCreation);
    }

    /**
     * Removes the request with the same id.
     */
    public void removeRequest(RequestForCreation requestForCreation) {
        // Matches on id equality, not object identity, so a different instance with the same id
        // removes the stored request, and every request with that id goes.
        requestForCreationList.removeIf(r -> r.getId().equals(requestForCreation.getId()));
    }

    @Override
    public String toString() {
        // Example: id 7, login 3, sent, two requests gives "Order 7 of login 3, sent, 2 requests";
        // unsent gives "Order 7 of login 3, 2 requests".
        return "Order " + getId() + " of login " + loginId + (ordered ? ", sent, " : ", ")
                + requestForCreationList.size() + " requests";
    }

    public Integer getLoginId() {
        return loginId;
    }

    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }

    public Integer getClientWebId() {
        return clientWebId;
    }

    public void setClientWebId(Integer clientWebId) {
        this.clientWebId = clientWebId;
    }

    /**
     * Within this class only toString reads the flag.
     */
    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public List<RequestForCreation> getRequestForCreationList() {
        return requestForCreationList;
    }
}
