/*
 * Stand-in for ShareSDK's store of a platform's signed-in identity. The sign-in service is not
 * here, so a test or the start run sets the identity that it would give (setUser).
 */
package cn.sharesdk.framework;

public class PlatformDb {

    private String userId;
    private String userGender;
    private String userIcon;
    private String userName;

    /** The identity of the account on this device: gender "m" or "f". */
    public void setUser(String userId, String userGender, String userIcon, String userName) {
        this.userId = userId;
        this.userGender = userGender;
        this.userIcon = userIcon;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserGender() {
        return userGender;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserName() {
        return userName;
    }
}
