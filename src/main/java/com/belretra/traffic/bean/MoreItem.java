/*
 * Describes one row with a top-divider flag, an int image reference, a subhead and a caption, all
 * passed to the constructor and replaceable through setters.
 */
package com.belretra.traffic.bean;

public class MoreItem {

    private boolean isShowTopDivider;
    /**
     * Kept as an int, not a string, and its value is not checked here.
     */
    private int leftImg;
    private String subhead;
    private String caption;

    /**
     * Subhead comes before caption and both are strings, so swapping them still compiles.
     */
    public MoreItem(boolean isShowTopDivider, int leftImg, String subhead, String caption) {
        this.isShowTopDivider = isShowTopDivider;
        this.leftImg = leftImg;
        this.subhead = subhead;
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public int getLeftImg() {
        return leftImg;
    }

    public String getSubhead() {
        return subhead;
    }

    /**
     * The accessors drop the field's "is" prefix and are named isShowTopDivider and
     * setShowTopDivider.
     */
    public boolean isShowTopDivider() {
        return isShowTopDivider;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setLeftImg(int leftImg) {
        this.leftImg = leftImg;
    }

    public void setShowTopDivider(boolean showTopDivider) {
        isShowTopDivider = showTopDivider;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }
}
