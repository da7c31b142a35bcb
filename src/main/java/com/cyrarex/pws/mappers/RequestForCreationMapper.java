/*
 * Loads, creates and deletes requests for creation, each tied to one coupon group. Reads go
 * through one vc_requests query, and each request's group is filled by the GroupCouponsMapper
 * passed to the constructor. insert writes the group row before the request row, because the
 * request row is given the group id. delete removes the group only after its request. nextId is
 * the shared id source for holders, groups, orders and requests.
 */
package com.cyrarex.pws.mappers;

import com.cyrarex.pws.PWSUtilities;
import com.cyrarex.pws.blogic.coupon.GroupCoupons;
import com.cyrarex.pws.blogic.coupon.RequestForCreation;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.util.List;

/**
 * Requests for creation of a group of coupons; a request is saved with its group.
 */
public class RequestForCreationMapper {

    private GroupCouponsMapper groupCouponsMapper;

    public RequestForCreationMapper(GroupCouponsMapper groupCouponsMapper) {
        this.groupCouponsMapper = groupCouponsMapper;
    }

    /**
     * A new id for a holder, group, order or request.
     */
    static Integer nextId() throws RepositoryException {
        // Runs without parameters and reads the first row's id. Each call runs one query, so
        // insert draws two ids, one for the group and one for the request.
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_next_id"), null,
                rs -> rs.getInt("id")).get(0);
    }

    private List<RequestForCreation> find(Integer loginId, Integer id) throws RepositoryException {
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_requests"),
                new QueryParams(loginId, id), rs -> {
                    RequestForCreation request = new RequestForCreation();
                    request.setId(rs.getInt("request_id"));
                    // getInt returns 0 for a SQL NULL, so a missing order id reads as 0, not null.
                    request.setOrderId(rs.getInt("order_id"));
                    request.setClientWebId(rs.getInt("client_id_web"));
                    request.setLoginId(rs.getInt("wbl_id"));
                    request.setGroupCoupons(groupCouponsMapper.findById(rs.getString("group_id")));
                    request.setStateId(rs.getInt("state_id"));
                    request.setDateCreate(rs.getDate("date_create"));
                    request.setDateAnswer(rs.getDate("date_answer"));
                    request.setCancelCause(rs.getInt("cancel_cause"));
                    return request;
                });
    }

    /**
     * The login's requests, oldest first.
     */
    public List<RequestForCreation> findByLogin(Integer loginId) throws RepositoryException {
        return find(loginId, null);
    }

    // the request, or null
    public RequestForCreation findById(Integer id) throws RepositoryException {
        List<RequestForCreation> list = find(null, id);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Saves the request and its group, gives both their ids and returns the request's.
     */
    public Integer insert(RequestForCreation request) throws RepositoryException {
        GroupCoupons group = request.getGroupCoupons();
        // The id is drawn as a number and stored on the group as text. The group needs a product
        // and an expiration date, because both are dereferenced; a null holder is written as null.
        group.setId(String.valueOf(nextId()));
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_group_insert"), new QueryParams(
                group.getId(), request.getClientWebId(), request.getLoginId(), group.getProduct().getId(),
                group.getHolder() == null ? null : group.getHolder().getId(), group.getTypeLimitId(),
                group.isFixPrice() ? 1 : 0, group.getNominal(), group.getPrice(), group.getCouponCount(),
                group.isSendToEmail() ? 1 : 0, group.isSendToPhone() ? 1 : 0,
                new java.sql.Date(group.getDateExpiration().getTime())));
        // The request id is drawn only after the group row is written, so a failed group insert
        // leaves the request without an id.
        request.setId(nextId());
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_request_insert"), new QueryParams(
                request.getId(), request.getOrderId(), request.getClientWebId(), request.getLoginId(), group.getId(),
                request.getStateId()));
        // The creation date is set locally to the current time, not read back from the database.
        request.setDateCreate(new java.sql.Date(System.currentTimeMillis()));
        return request.getId();
    }

    /**
     * Deletes the request, if not sent yet, and its group.
     */
    public void delete(RequestForCreation request) throws RepositoryException {
        // The group is deleted only when the request delete removed exactly one row. If no row was
        // removed, the group stays too.
        if (DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_request_delete"),
                new QueryParams(request.getId())) == 1 && request.getGroupCoupons() != null) {
            DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_group_delete"),
                    new QueryParams(request.getGroupCoupons().getId()));
        }
    }
}
