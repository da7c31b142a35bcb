/*
 * Loads a login's unsent order together with its requests, creates orders and marks them sent.
 * Requests come from the RequestForCreationMapper given to the constructor, and an order's id
 * comes from RequestForCreationMapper.nextId. send runs two statements and only then updates the
 * in-memory order and its requests.
 */
package com.cyrarex.pws.mappers;

import com.cyrarex.pws.PWSUtilities;
import com.cyrarex.pws.blogic.coupon.Order;
import com.cyrarex.pws.blogic.coupon.RequestForCreation;
import com.cyrarex.pws.blogic.coupon.SecurityCode;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Orders of requests for creation.
 */
public class OrderMapper {

    private static Log log = LogFactory.getLog(OrderMapper.class);

    private RequestForCreationMapper requestForCreationMapper;

    public OrderMapper(RequestForCreationMapper requestForCreationMapper) {
        this.requestForCreationMapper = requestForCreationMapper;
    }

    /**
     * The login's order not sent yet, with its requests, or null.
     */
    public Order findCurrent(String loginId) throws RepositoryException {
        List<Order> orders = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_order_current"),
                new QueryParams(loginId), rs -> {
                    Order order = new Order();
                    order.setId(rs.getInt("order_id"));
                    order.setLoginId(rs.getInt("wbl_id"));
                    order.setClientWebId(rs.getInt("client_id_web"));
                    return order;
                });
        if (orders.isEmpty()) {
            return null;
        }
        // Only the first order row is used. All requests of its login are loaded, and those whose
        // order id equals the order's are kept; each of them also loads its group.
        for (RequestForCreation request : requestForCreationMapper.findByLogin(orders.get(0).getLoginId())) {
            if (request.getOrderId().equals(orders.get(0).getId())) {
                orders.get(0).addRequest(request);
            }
        }
        return orders.get(0);
    }

    /**
     * Saves a new order (not sent) and gives it its id.
     */
    public void insert(Order order) throws RepositoryException {
        // The id is set on the order before the insert, so it stays set even if the insert fails.
        order.setId(RequestForCreationMapper.nextId());
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_order_insert"),
                new QueryParams(order.getId(), order.getLoginId(), order.getClientWebId()));
    }

    /**
     * Sends the order with the code: its requests go to state 1. A failure is only logged.
     */
    public void send(Order order, SecurityCode securityCode) {
        try {
            DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_order_send"),
                    new QueryParams(securityCode.getCodeNumber(), order.getId()));
            DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_order_send_requests"),
                    new QueryParams(order.getId()));
            // Reached only when both updates have returned. On a RepositoryException the caller is
            // not told, and the order and its requests keep their in-memory state, even if the
            // first update already ran.
            order.setOrdered(true);
            for (RequestForCreation request : order.getRequestForCreationList()) {
                request.setStateId(1);
            }
        } catch (RepositoryException e) {
            log.error("Order " + order.getId() + " not sent: " + e.getMessage());
        }
    }
}
