package com.belretra.traffic.view.custom.adlibrary.bean;

/**
 * One ad: its picture, the page it opens and its title.
 */
public class AdItem {

    private String imageUrl;
    private String url;
    private String title;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }
}
