/*
 * Holds an award's integer id, name and integer value, all set through the constructor and
 * replaceable later through setters.
 */
package com.belretra.traffic.bean;

public class SignInAward {

    private int awardId;
    private String awardName;
    private int awardValue;

    /**
     * Arguments are int, String, int, so swapping the id and the value still compiles and goes
     * unnoticed.
     */
    public SignInAward(int awardId, String awardName, int awardValue) {
        this.awardId = awardId;
        this.awardName = awardName;
        this.awardValue = awardValue;
    }

    public int getAwardId() {
        return awardId;
    }

    public String getAwardName() {
        return awardName;
    }

    public int getAwardValue() {
        return awardValue;
    }

    public void setAwardId(int awardId) {
        this.awardId = awardId;
    }

    public void setAwardName(String awardName) {
        this.awardName = awardName;
    }

    public void setAwardValue(int awardValue) {
        this.awardValue = awardValue;
    }
}
