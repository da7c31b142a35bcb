/*
 * Holds one group of coupons as plain properties: the product and holder, the nominal with its
 * unit, price and count, where the coupons are sent, and their expiry and state. Every setter
 * stores its value as given, with no checks or derived fields, so any rule on these values lives
 * with the code that fills the object.
 */
package com.cyrarex.pws.blogic.coupon;

import com.cyrarex.pws.mappers.DomainObjectKeyStr;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Coupons of one product for one holder. typeLimitId "unitType": the nominal is in product units,
 * otherwise in money.
 */
public class GroupCoupons extends DomainObjectKeyStr {

    private Product product;
    private HolderCoupons holder;
    /**
     * Kept as text; the class comment names "unitType" as the value that puts the nominal in
     * product units, and any other value means money.
     */
    private String typeLimitId;
    private boolean fixPrice;
    /**
     * A whole number read in the unit that typeLimitId picks; being an int, a money nominal here
     * holds no fractional part.
     */
    private int nominal;
    /**
     * A BigDecimal, unlike the int nominal, so a price with a fractional part is held exactly; it
     * stays null until set.
     */
    private BigDecimal price;
    private int couponCount;
    private boolean sendToEmail;
    private boolean sendToPhone;
    private Date dateExpiration; // the last day the coupons are in work
    private int stateId; // 0 active, 1 blocked

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public HolderCoupons getHolder() {
        return holder;
    }

    public void setHolder(HolderCoupons holder) {
        this.holder = holder;
    }

    public String getTypeLimitId() {
        return typeLimitId;
    }

    public void setTypeLimitId(String typeLimitId) {
        this.typeLimitId = typeLimitId;
    }

    public boolean isFixPrice() {
        return fixPrice;
    }

    public void setFixPrice(boolean fixPrice) {
        this.fixPrice = fixPrice;
    }

    public int getNominal() {
        return nominal;
    }

    public void setNominal(int nominal) {
        this.nominal = nominal;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public int getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(int couponCount) {
        this.couponCount = couponCount;
    }

    public boolean isSendToEmail() {
        return sendToEmail;
    }

    public void setSendToEmail(boolean sendToEmail) {
        this.sendToEmail = sendToEmail;
    }

    public boolean isSendToPhone() {
        return sendToPhone;
    }

    public void setSendToPhone(boolean sendToPhone) {
        this.sendToPhone = sendToPhone;
    }

    public Date getDateExpiration() {
        return dateExpiration;
    }

    public void setDateExpiration(Date dateExpiration) {
        this.dateExpiration = dateExpiration;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }
}
