/*
 * Holds one coupon's data as loaded by the mappers and turns its numeric state code into a display
 * label, while identity, equality and hashing rest on the string key inherited from
 * DomainObjectKeyStr. The label for state 0 depends on the current clock and on the linked group's
 * expiration date, so groupCoupons must be set before getStateName is called on such a coupon.
 */
package com.cyrarex.pws.blogic.coupon;

import com.cyrarex.pws.mappers.DomainObjectKeyStr;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Coupon extends DomainObjectKeyStr {
    private String groupCouponsId;
    private GroupCoupons groupCoupons;

    /**
     * Numeric state code: 0, 1, 2, 3, 5 and 6 have labels, and any other value, including 4, falls
     * to the default label. CouponService sets it to 1 when blocking.
     */
    private int stateId;

    private String publicNumber;
    private String cardNumber;
    private Date dateCreate;
    private Date dateService;
    private BigDecimal sumService;
    private BigDecimal price;

    private static Log log = LogFactory.getLog(Coupon.class);

    /**
     * The label is computed on every call, not stored, so a state-0 coupon changes label once the
     * clock passes its deadline, with no write to the object.
     */
    public String getStateName() {
        switch (this.stateId) {
            case 0:
                // in work until the end of the group's expiration day, overdue afterwards
                Calendar cal = Calendar.getInstance();
                cal.setTime(groupCoupons.getDateExpiration());
                // One day is added to the exact expiration timestamp, so the deadline is 24 hours
                // after it. An expiration stored at 00:00 gives the next midnight, and one stored
                // at 15:00 keeps the coupon in work until 15:00 the following day.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                Date dateEnd = cal.getTime();
                if ((new Date()).before(dateEnd))
                    return "В работе";
                else
                    return "Просрочен";
            case 1:
                return "Заблокирован";
            case 2:
                return "Заблокирован по PIN";
            case 3:
                return "Погашен";
            case 5:
                return "PIN недействителен";
            case 6:
                return "Отменен";
            default:
                return "Не определено";
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if ( !(object instanceof Coupon)) {
            return false;
        }
        Coupon that = (Coupon) object;
        // The key must be non-null on this side, and hashCode uses the same key, so equal coupons
        // hash alike in sets and maps.
        if ( !this.getId().equals(that.getId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    // Getters and Setters

    public String getGroupCouponsId() {
        return groupCouponsId;
    }

    public void setGroupCouponsId(String groupCouponsId) {
        this.groupCouponsId = groupCouponsId;
    }

    public GroupCoupons getGroupCoupons() {
        return groupCoupons;
    }

    public void setGroupCoupons(GroupCoupons groupCoupons) {
        this.groupCoupons = groupCoupons;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public String getPublicNumber() {
        return publicNumber;
    }

    public void setPublicNumber(String publicNumber) {
        this.publicNumber = publicNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Date getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(Date dateCreate) {
        this.dateCreate = dateCreate;
    }

    public Date getDateService() {
        return dateService;
    }

    public void setDateService(Date dateService) {
        this.dateService = dateService;
    }

    public BigDecimal getSumService() {
        return sumService;
    }

    public void setSumService(BigDecimal sumService) {
        this.sumService = sumService;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
