/*
 * Holds a coupon recipient's contact data, linked to a login by loginId, as plain properties with
 * no checks.
 */
package com.cyrarex.pws.blogic.coupon;

import com.cyrarex.pws.mappers.DomainObjectKeyInt;

/**
 * A coupon recipient of a login. Id -1 means not saved yet.
 */
public class HolderCoupons extends DomainObjectKeyInt {

    /**
     * An Integer, so it is null until set.
     */
    private Integer loginId;
    private String name;
    /**
     * Stored as given; nothing here checks or formats it.
     */
    private String phone;
    private String email;

    public Integer getLoginId() {
        return loginId;
    }

    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
