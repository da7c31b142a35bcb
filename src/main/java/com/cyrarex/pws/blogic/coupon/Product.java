package com.cyrarex.pws.blogic.coupon;

import com.cyrarex.pws.mappers.DomainObjectKeyInt;

/**
 * A product sold as coupons; its id is the service id.
 */
public class Product extends DomainObjectKeyInt {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
