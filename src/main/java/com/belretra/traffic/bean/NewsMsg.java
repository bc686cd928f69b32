/*
 * Holds one news item: an integer content id, title, image URL and page URL strings, and two
 * integers, give_flow and exchange_state. All are set at construction and replaceable through
 * setters.
 */
package com.belretra.traffic.bean;

public class NewsMsg {

    private int content_id;
    private String title;
    private String img_url;
    private String html_url;
    /**
     * Both ints are stored without range checks, and this class gives no meaning to any particular
     * value.
     */
    private int give_flow;
    private int exchange_state;

    /**
     * img_url comes before html_url and both are strings, so swapping them still compiles.
     */
    public NewsMsg(int content_id, String title, String img_url, String html_url,
                   int give_flow, int exchange_state) {
        this.content_id = content_id;
        this.title = title;
        this.img_url = img_url;
        this.html_url = html_url;
        this.give_flow = give_flow;
        this.exchange_state = exchange_state;
    }

    public int getContent_id() {
        return content_id;
    }

    public int getExchange_state() {
        return exchange_state;
    }

    public int getGive_flow() {
        return give_flow;
    }

    public String getHtml_url() {
        return html_url;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getTitle() {
        return title;
    }

    public void setContent_id(int content_id) {
        this.content_id = content_id;
    }

    public void setExchange_state(int exchange_state) {
        this.exchange_state = exchange_state;
    }

    public void setGive_flow(int give_flow) {
        this.give_flow = give_flow;
    }

    public void setHtml_url(String html_url) {
        this.html_url = html_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
