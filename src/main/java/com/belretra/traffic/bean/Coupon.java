/*
 * Holds a coupon's amount and expiry date as plain strings, read and written through getters and
 * setters with no parsing or checks.
 */
package com.belretra.traffic.bean;

public class Coupon {

    private String amount;
    private String expiryDate;


    public String getAmount() {
        return amount;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

}
