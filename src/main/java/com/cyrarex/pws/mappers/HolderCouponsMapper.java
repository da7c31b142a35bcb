/*
 * Finds, inserts and updates the holders who receive coupons; every read goes through the one
 * vc_holders query. findIdHolderByName first narrows the candidates with a pattern wrapped in %,
 * then requires exact equality. insert takes its id from RequestForCreationMapper.nextId before
 * writing.
 */
package com.cyrarex.pws.mappers;

import com.cyrarex.pws.PWSUtilities;
import com.cyrarex.pws.blogic.coupon.HolderCoupons;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.util.List;

/**
 * Coupon recipients of a login.
 */
public class HolderCouponsMapper {

    private List<HolderCoupons> find(Integer id, String loginId, String pattern) throws RepositoryException {
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_holders"),
                new QueryParams(id, loginId, pattern), rs -> {
                    HolderCoupons holder = new HolderCoupons();
                    holder.setId(rs.getInt("holder_id"));
                    holder.setLoginId(rs.getInt("wbl_id"));
                    holder.setName(rs.getString("holder_name"));
                    holder.setPhone(rs.getString("phone"));
                    holder.setEmail(rs.getString("email"));
                    return holder;
                });
    }

    /**
     * The login's holders whose name contains substr, in any case.
     */
    public List<HolderCoupons> findByName(String loginId, String substr) throws RepositoryException {
        // substr is wrapped in % on both sides; for example, ann becomes %ann%.
        return find(null, loginId, "%" + substr + "%");
    }

    // the holder, or null
    public HolderCoupons findById(Integer id) throws RepositoryException {
        List<HolderCoupons> list = find(id, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The id of the login's holder with just that name, phone and e-mail, or -1.
     */
    public int findIdHolderByName(String loginId, String name, String phone, String email) throws RepositoryException {
        for (HolderCoupons holder : findByName(loginId, name)) {
            // After the search the name must match exactly. String.valueOf turns a null phone or
            // e-mail into the text null, so a null value on both sides counts as equal.
            if (holder.getName().equals(name) && String.valueOf(holder.getPhone()).equals(String.valueOf(phone))
                    && String.valueOf(holder.getEmail()).equals(String.valueOf(email))) {
                return holder.getId();
            }
        }
        return -1;
    }

    /**
     * Saves a new holder and gives it its id.
     */
    public void insert(HolderCoupons holder) throws RepositoryException {
        // The id is drawn before the insert and set on the holder only after the insert returns. A
        // failed insert therefore leaves the holder without the new id.
        Integer id = RequestForCreationMapper.nextId();
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_holder_insert"),
                new QueryParams(id, holder.getLoginId(), holder.getName(), holder.getPhone(), holder.getEmail()));
        holder.setId(id);
    }

    public void update(HolderCoupons holder) throws RepositoryException {
        // Needs the id that insert or a find set on the holder.
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_holder_update"),
                new QueryParams(holder.getName(), holder.getPhone(), holder.getEmail(), holder.getId()));
    }
}
