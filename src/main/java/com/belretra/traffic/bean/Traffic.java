/*
 * Describes one traffic item: id, bdid, operator, traffic amount, province and three prices
 * (normal, local discount and national discount), all kept as strings, plus an isDiscount flag. It
 * implements Serializable for Java serialization and has only the default constructor, so callers
 * fill it through setters.
 */
package com.belretra.traffic.bean;

import java.io.Serializable;

public class Traffic implements Serializable {

    private String id;
    private String bdid;
    private String operator;
    private String traffic;
    /**
     * Local and national discount prices are stored separately, and nothing here picks between
     * them or ties either one to isDiscount.
     */
    private String discountPriceLocal;
    private String discountPriceNational;
    private String province;
    /**
     * Prices stay strings, so a caller must parse them before comparing or adding them.
     */
    private String normalPrice;
    /**
     * Starts false, the same value the default would give, and changes only through setDiscount.
     */
    private boolean isDiscount = false;


    public String getBdid() {
        return bdid;
    }

    public String getDiscountPriceLocal() {
        return discountPriceLocal;
    }

    public String getDiscountPriceNational() {
        return discountPriceNational;
    }

    public String getId() {
        return id;
    }

    public String getNormalPrice() {
        return normalPrice;
    }

    public String getOperator() {
        return operator;
    }

    public String getProvince() {
        return province;
    }

    public String getTraffic() {
        return traffic;
    }

    /**
     * isDiscount() and setDiscount() drop the field's "is" prefix.
     */
    public boolean isDiscount() {
        return isDiscount;
    }

    public void setBdid(String bdid) {
        this.bdid = bdid;
    }

    public void setDiscount(boolean discount) {
        isDiscount = discount;
    }

    public void setDiscountPriceLocal(String discountPriceLocal) {
        this.discountPriceLocal = discountPriceLocal;
    }

    public void setDiscountPriceNational(String discountPriceNational) {
        this.discountPriceNational = discountPriceNational;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNormalPrice(String normalPrice) {
        this.normalPrice = normalPrice;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setTraffic(String traffic) {
        this.traffic = traffic;
    }
}
