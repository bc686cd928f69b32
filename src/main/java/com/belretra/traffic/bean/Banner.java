package com.belretra.traffic.bean;

/**
 * One ad board entry. imgUrl is a relative path for the banner carousel (BannerItemAdapter puts
 * AppConfig.ossUrl in front of it) and a full address where the caller has already added it.
 */
public class Banner {

    private int id;
    private String name;
    private String imgUrl;
    private String htmlUrl;

    public Banner() {
    }

    public Banner(int id, String name, String imgUrl, String htmlUrl) {
        this.id = id;
        this.name = name;
        this.imgUrl = imgUrl;
        this.htmlUrl = htmlUrl;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getName() {
        return name;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setName(String name) {
        this.name = name;
    }
}
