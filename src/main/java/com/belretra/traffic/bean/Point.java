/*
 * Holds an integer flowId, three strings (pointValue, payCode, trafficValue) and an isLocal flag,
 * each read and written through its own accessor, and has only the default constructor.
 */
package com.belretra.traffic.bean;

public class Point {

    private int flowId;
    /**
     * Values are kept as strings, so a caller must parse them before doing any arithmetic.
     */
    private String pointValue;
    private String payCode;
    private String trafficValue;
    private boolean isLocal;

    public int getFlowId() {
        return flowId;
    }

    public String getPayCode() {
        return payCode;
    }

    public String getPointValue() {
        return pointValue;
    }

    public String getTrafficValue() {
        return trafficValue;
    }

    /**
     * isLocal() and setLocal() drop the field's "is" prefix.
     */
    public boolean isLocal() {
        return isLocal;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public void setPointValue(String pointValue) {
        this.pointValue = pointValue;
    }

    public void setTrafficValue(String trafficValue) {
        this.trafficValue = trafficValue;
    }
}
