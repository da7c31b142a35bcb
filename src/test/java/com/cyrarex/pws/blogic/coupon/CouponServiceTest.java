/*
 * Calls CouponService for the demo and lnr logins to find, block and resend coupons, manage coupon
 * holders, read products and prices, and reserve security code numbers. Results are compared as
 * space-joined ids or read straight from the database. The last test builds a coupon in memory to
 * check its expiry state.
 */
package com.cyrarex.pws.blogic.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cyrarex.pws.NoDataFoundException;
import com.cyrarex.pws.PWSUser;
import com.utils.common5.dbms.DBMSUtilities;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * CouponService's calls on demo's coupons: group 1 (11 in work, 12 used), group 2 expired
 * yesterday (21 overdue, 22 blocked).
 */
public class CouponServiceTest {

    private static CouponService service(String login) throws Exception {
        return new CouponService(new PWSUser(net.elnotia.logic.PWSUser.authUser(login, login, "pws", "127.0.0.1")));
    }

    private static String ids(List<Coupon> coupons) {
        // The ids are joined in list order, so each comparison checks the order as well as the
        // membership.
        return coupons.stream().map(Coupon::getId).collect(Collectors.joining(" "));
    }

    private static String inState(CouponService service, String... states) throws Exception {
        // The set makes the order of the given states irrelevant. The second argument is the same
        // "1" passed to findAllCoupons.
        return ids(service.findCouponsByState(new HashSet<String>(Arrays.asList(states)), "1"));
    }

    @Test
    public void findsBlocksAndResendsCoupons() throws Exception {
        CouponService service = service("demo"), lnr = service("lnr");
        assertEquals("11 12 21 22", ids(service.findAllCoupons("1")));
        assertEquals("11 12", ids(service.findByGroupCoupons("1", "1")));
        assertEquals("11", inState(service, "InWork"));
        assertEquals("21 22", inState(service, "Overdue", "Blocked"));

        // After blocking coupon 11 and group 2, only the used coupon 12 stays outside the Blocked
        // state, and group 2 gets state id 1.
        service.blockCoupon("11");
        service.blockGroupCoupons("2");
        assertEquals("11 21 22", inState(service, "Blocked"));
        assertEquals(1, service.findGroupCouponsById("2").getStateId());
        for (CouponService other : new CouponService[]{service, lnr}) {
            try {
                // Demo blocking an unknown group and lnr blocking demo's group both throw
                // NoDataFoundException. fail() throws an AssertionError, which the catch does not
                // swallow.
                other.blockGroupCoupons(other == lnr ? "1" : "9");
                fail();
            } catch (NoDataFoundException expected) {
            }
        }

        service.resendsCoupon("12", new SecurityCode(1003));
        service.resendsGroupCoupons("1", new SecurityCode(1003));
        // COUNT(coupon_id) skips nulls, so "1/2" means one row for coupon 12 and one group row
        // without a coupon id.
        ResultSet rs = DBMSUtilities.currentConnection().createStatement().executeQuery(
                "SELECT COUNT(coupon_id) || '/' || COUNT(*) FROM pws.pws_vc_resend WHERE group_id = '1'");
        rs.next();
        assertEquals("1/2", rs.getString(1));
    }

    @Test
    public void holdersProductsAndCodes() throws Exception {
        CouponService service = service("demo"), lnr = service("lnr");
        assertEquals("Ivanov Ivan", service.findHolderCouponsByName("VANOV").get(0).getName());
        HolderCoupons holder = new HolderCoupons();
        // An id of -1 marks a new holder; the save assigns the real id, which the later lookups
        // use. Saving again with that id changes the same holder's name.
        holder.setId(-1);
        holder.setLoginId(1);
        holder.setName("Ivanov Ivan");
        service.saveHolderCoupons(holder);
        holder.setPhone("+79990001122");
        service.updateHolderCoupons(holder);
        assertEquals(holder.getId().intValue(), service.findIdHolderCoupons("Ivanov Ivan", "+79990001122", null));
        holder.setName("Petrov");
        service.saveHolderCoupons(holder);
        assertEquals("Petrov", service.findHolderCouponsById(holder.getId()).getName());

        assertEquals("АИ-95", service.findProductById(2).getName());
        assertEquals(2, service.findProductByClientId().size());
        // BigDecimal.equals compares scale too, so the price must come back with four decimal
        // places. A product without a client price gives ZERO, whose scale is 0.
        assertEquals(new BigDecimal("52.3450"), service.getClientPrice(2));
        assertEquals(BigDecimal.ZERO, service.getClientPrice(service.findProductById(4)));

        // Reservations for "2" hand out consecutive numbers, 2001 then 2002, after which none are
        // free.
        assertEquals(2001, lnr.reserveSecurityCodeNumber(2).getCodeNumber());
        assertEquals(2002, lnr.reserveSecurityCodeNumber(2).getCodeNumber());
        assertFalse(lnr.checkFreeSecurityCodeNumber("2"));
    }

    @Test
    public void couponIsInWorkUntilTheEndOfTheExpirationDay() {
        Coupon coupon = new Coupon();
        coupon.setGroupCoupons(new GroupCoupons());
        LocalDate today = LocalDate.now();
        coupon.getGroupCoupons().setDateExpiration(Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertEquals("В работе", coupon.getStateName());
        coupon.getGroupCoupons().setDateExpiration(Date.from(today.minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertEquals("Просрочен", coupon.getStateName());
    }
}
