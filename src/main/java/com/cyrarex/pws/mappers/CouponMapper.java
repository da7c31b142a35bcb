/*
 * Reads coupons with their groups, filters them by state, writes coupon blocks and resend
 * requests, and checks a sum against an online client's issue limits and account rest. Every query
 * is fetched by name from PWSUtilities.getQueryRepository and runs through DBMSUtilities with
 * positional QueryParams. The GroupCouponsMapper passed into the constructor fills each coupon's
 * group. Loading a list of coupons therefore also runs one group lookup per row.
 */
package com.cyrarex.pws.mappers;

import com.cyrarex.pws.PWSUtilities;
import com.cyrarex.pws.blogic.coupon.Coupon;
import com.cyrarex.pws.blogic.coupon.SecurityCode;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Coupons, the issue limits and the account size.
 */
public class CouponMapper {

    // state filter names, in the order of the Coupon.getStateName they select
    private static final List<String> STATES = Arrays.asList("InWork", "Overdue", "Blocked", "BlockedByPin", "Used",
            "PinInvalid", "Canceled");
    /**
     * Must stay parallel to STATES. findByState looks up a coupon's state name here and reads the
     * filter name at the same index in STATES.
     */
    private static final List<String> STATE_NAMES = Arrays.asList("В работе", "Просрочен", "Заблокирован",
            "Заблокирован по PIN", "Погашен", "PIN недействителен", "Отменен");

    private GroupCouponsMapper groupCouponsMapper;

    public CouponMapper(GroupCouponsMapper groupCouponsMapper) {
        this.groupCouponsMapper = groupCouponsMapper;
    }

    /**
     * Null arguments go to the query as they are. The three public finders differ only in which of
     * the three parameters they leave null. Each row costs one more groupCouponsMapper.findById
     * lookup.
     */
    private List<Coupon> find(String loginId, String groupId, String couponId) throws RepositoryException {
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_coupons"),
                new QueryParams(loginId, groupId, couponId), rs -> {
                    Coupon coupon = new Coupon();
                    coupon.setId(rs.getString("coupon_id"));
                    coupon.setGroupCouponsId(rs.getString("group_id"));
                    coupon.setGroupCoupons(groupCouponsMapper.findById(coupon.getGroupCouponsId()));
                    coupon.setStateId(rs.getInt("state_id"));
                    coupon.setPublicNumber(rs.getString("public_number"));
                    coupon.setCardNumber(rs.getString("card_number"));
                    coupon.setDateCreate(rs.getTimestamp("date_create"));
                    coupon.setDateService(rs.getTimestamp("date_service"));
                    coupon.setSumService(rs.getBigDecimal("sum_service"));
                    coupon.setPrice(rs.getBigDecimal("price"));
                    return coupon;
                });
    }

    /**
     * The login's coupons in the named states (InWork, Overdue, Blocked, BlockedByPin, Used,
     * PinInvalid, Canceled).
     */
    public List<Coupon> findByState(Set states, String loginId) throws RepositoryException {
        List<Coupon> list = new ArrayList<Coupon>();
        for (Coupon coupon : findAll(loginId)) {
            // A state name missing from STATE_NAMES gives -1, and that coupon is left out whatever
            // the set holds. For example, a coupon in the second listed state is kept only when
            // states contains Overdue.
            int state = STATE_NAMES.indexOf(coupon.getStateName());
            if (state >= 0 && states.contains(STATES.get(state))) {
                list.add(coupon);
            }
        }
        return list;
    }

    public List<Coupon> findAll(String loginId) throws RepositoryException {
        return find(loginId, null, null);
    }

    public List<Coupon> findByGroupCoupons(String groupId, String loginId) throws RepositoryException {
        return find(loginId, groupId, null);
    }

    // the coupon, or null
    public Coupon findById(String couponId) throws RepositoryException {
        List<Coupon> list = find(null, null, couponId);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Saves the state of the client's coupon.
     */
    public void block(String clientId, String loginId, Coupon coupon) throws RepositoryException {
        // Writes the state already set on the coupon, so the caller must change coupon.getStateId
        // first. Zero updated rows raise a RepositoryException that names the coupon and the
        // client.
        if (DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_coupon_block"),
                new QueryParams(coupon.getStateId(), loginId, coupon.getId(), clientId)) == 0) {
            throw new RepositoryException("No coupon " + coupon.getId() + " of client " + clientId);
        }
    }

    public void resends(String clientId, String loginId, Coupon coupon, SecurityCode securityCode)
            throws RepositoryException {
        // Uses the same insert as GroupCouponsMapper.resends, but fills in the coupon id, which
        // the group version leaves null.
        DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_resend_insert"), new QueryParams(
                clientId, loginId, coupon.getGroupCouponsId(), coupon.getId(), securityCode.getCodeNumber()));
    }

    /**
     * 0 when the sum fits the online client's limits, else 1, 2 or 3: the daily, weekly or monthly
     * one would be exceeded.
     */
    public int checkSumLimits(String onlClientId, BigDecimal sum) throws RepositoryException {
        return checkLimits(onlClientId, "sum", sum);
    }

    public int checkCountLimits(String onlClientId, long count) throws RepositoryException {
        return checkLimits(onlClientId, "cnt", BigDecimal.valueOf(count));
    }

    private int checkLimits(String onlClientId, String kind, BigDecimal value) throws RepositoryException {
        // Only the first row of limits is read. With no row the loop does not run and the result
        // is 0.
        List<BigDecimal[]> limits = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_limits"),
                new QueryParams(onlClientId), rs -> new BigDecimal[]{rs.getBigDecimal(kind + "_day"),
                        rs.getBigDecimal(kind + "_week"), rs.getBigDecimal(kind + "_month")});
        LocalDate today = LocalDate.now();
        // Start dates for day, week and month. They are today, the Monday of the current ISO week
        // and the 1st of the month. On a Monday the week starts today; on a Sunday it starts six
        // days back.
        LocalDate[] starts = {today, today.with(DayOfWeek.MONDAY), today.withDayOfMonth(1)};
        for (int i = 0; i < 3 && !limits.isEmpty(); i++) {
            // A null limit skips that period without querying its usage.
            if (limits.get(0)[i] == null) {
                continue;
            }
            BigDecimal used = DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_limits_used"),
                    new QueryParams(onlClientId, Date.valueOf(starts[i])), rs -> rs.getBigDecimal("used_" + kind)).get(0);
            // Only a strictly greater total fails, so reaching the limit exactly is allowed. With
            // a daily limit of 100 and 80 already used, a value of 20 passes and a value of 30
            // returns 1.
            if (used.add(value).compareTo(limits.get(0)[i]) > 0) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * True when the client's money accounts hold less than the sum.
     */
    public boolean checkOverAccSizeForVC(Integer clientId, BigDecimal sum) throws RepositoryException {
        // Compares with the first rest row only. A sum equal to the rest gives false; for example,
        // a rest of 500 and a sum of 500 return false.
        return sum.compareTo(DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_account_rest"),
                new QueryParams(clientId), rs -> rs.getBigDecimal("rest")).get(0)) > 0;
    }
}
