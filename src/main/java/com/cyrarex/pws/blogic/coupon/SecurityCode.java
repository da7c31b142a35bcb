package com.cyrarex.pws.blogic.coupon;

/**
 * A client's security code, reserved for sending an order or resending coupons.
 */
public class SecurityCode {

    private int codeNumber;

    public SecurityCode(int codeNumber) {
        this.codeNumber = codeNumber;
    }

    public int getCodeNumber() {
        return codeNumber;
    }

    @Override
    public String toString() {
        return String.valueOf(codeNumber);
    }
}
