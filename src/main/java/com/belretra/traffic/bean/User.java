/*
 * Holds a user profile: nickname, portrait, point, flow, birthday, email and address as strings,
 * an id and an account, an admin flag, a password state and a gender. It has no explicit
 * constructor, so every value is read and set through the getters and setters.
 */
package com.belretra.traffic.bean;

public class User {
    /**
     * Most string fields start as empty strings rather than null, but userId and userAccount have
     * no initializer and start null.
     */
    private String nickName = "";
    private String portrait = "";
    /**
     * point and flow are strings, so a caller must parse them for any numeric use.
     */
    private String point = "";
    private String userId;
    private String userAccount;
    private boolean isAdmin = false;
    /**
     * Has no initializer and starts at 0, and this class gives no meaning to its values.
     */
    private int pwdState;
    private String birthday = "";
    /**
     * Starts at 1 instead of the int default 0, so a User whose gender is never set still reports
     * 1.
     */
    private int gender = 1;
    private String email = "";
    private String address = "";
    private String flow = "";

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getEmail() {
        return email;
    }

    public String getFlow() {
        return flow;
    }

    public int getGender() {
        return gender;
    }

    /**
     * The admin accessors are named getIsAdmin and setIsAdmin, so JavaBeans introspection sees a
     * property called isAdmin, not admin.
     */
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPoint() {
        return point;
    }

    public String getPortrait() {
        return portrait;
    }

    public int getPwdState() {
        return pwdState;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getUserId() {
        return userId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public void setPwdState(int pwdState) {
        this.pwdState = pwdState;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
