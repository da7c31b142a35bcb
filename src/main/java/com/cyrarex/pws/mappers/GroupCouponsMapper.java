/*
 * Loads a coupon group by id and writes group blocks and resend requests. The group's product is
 * filled through the ProductMapper given to the constructor. Its holder is filled through a
 * HolderCouponsMapper this class creates itself. Flag columns store 1 for true, and any other
 * value reads as false.
 */
package com.cyrarex.pws.mappers;

import com.cyrarex.pws.NoDataFoundException;
import com.cyrarex.pws.PWSUtilities;
import com.cyrarex.pws.blogic.coupon.GroupCoupons;
import com.cyrarex.pws.blogic.coupon.SecurityCode;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.util.List;

/**
 * Groups of coupons, with their product and holder.
 */
public class GroupCouponsMapper {

    private ProductMapper productMapper;
    private HolderCouponsMapper holderCouponsMapper = new HolderCouponsMapper();

    public GroupCouponsMapper(ProductMapper productMapper) {
        this.productMapper = productMapper;
    }

    // the group, or null
    public GroupCoupons findById(String id) throws RepositoryException {
        // Each row found triggers two more queries, one for the product and one for the holder.
        // Only the first row is returned.
        List<GroupCoupons> list = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_group"),
                new QueryParams(id), rs -> {
                    GroupCoupons group = new GroupCoupons();
                    group.setId(rs.getString("group_id"));
                    group.setProduct(productMapper.findById(rs.getInt("product_id")));
                    group.setTypeLimitId(rs.getString("type_limit"));
                    group.setFixPrice(rs.getInt("fix_price") == 1);
                    group.setNominal(rs.getInt("nominal"));
                    group.setPrice(rs.getBigDecimal("price"));
                    group.setCouponCount(rs.getInt("coupon_count"));
                    group.setSendToEmail(rs.getInt("send_to_email") == 1);
                    group.setSendToPhone(rs.getInt("send_to_phone") == 1);
                    group.setDateExpiration(rs.getDate("date_expiration"));
                    group.setStateId(rs.getInt("state_id"));
                    group.setHolder(holderCouponsMapper.findById(rs.getInt("holder_id")));
                    return group;
                });
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Blocks the client's group and its coupons in work.
     */
    public void block(String clientId, String loginId, GroupCoupons groupCoupons)
            throws RepositoryException, NoDataFoundException {
        // A null group is rejected before any query runs. Otherwise, zero updated rows for that
        // group and client also raise NoDataFoundException, and then neither the group's state nor
        // its coupons are touched.
        if (groupCoupons == null || DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository()
                .getQuery("vc_group_block"), new QueryParams(groupCoupons.getId(), clientId)) == 0) {
            throw new NoDataFoundException("No group of coupons to block");
        }
        // The in-memory state is set to 1 only after the group row was updated. The coupons are
        // then blocked by a second, separate statement.
        groupCoupons.setStateId(1);
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_group_block_coupons"),
                new QueryParams(loginId, groupCoupons.getId()));
    }

    /**
     * Asks for the group's coupons to be sent to the holder again.
     */
    public void resends(String clientId, String loginId, GroupCoupons groupCoupons, SecurityCode securityCode)
            throws RepositoryException {
        // The coupon id parameter is null here; CouponMapper.resends fills it in for a single
        // coupon.
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_resend_insert"),
                new QueryParams(clientId, loginId, groupCoupons.getId(), null, securityCode.getCodeNumber()));
    }
}
