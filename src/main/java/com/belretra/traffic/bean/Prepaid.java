/*
 * Holds pid, money and discountMoney as strings, and implements Serializable so instances can go
 * through Java object serialization.
 */
package com.belretra.traffic.bean;

import java.io.Serializable;

public class Prepaid implements Serializable {

    private String pid;
    private String money;
    /**
     * Stored as text like money, and nothing here compares it with money or checks it.
     */
    private String discountMoney;

    public String getDiscountMoney() {
        return discountMoney;
    }

    public String getMoney() {
        return money;
    }

    public String getPid() {
        return pid;
    }

    public void setDiscountMoney(String discountMoney) {
        this.discountMoney = discountMoney;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
