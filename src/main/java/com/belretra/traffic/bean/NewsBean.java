/*
 * Carries one news record: author, title and URL, publication time as text, integer ids and sync
 * time, and a list of thumbnail strings. Every field starts at its Java default and is filled only
 * through setters.
 */
package com.belretra.traffic.bean;

import java.util.List;

public class NewsBean {

    private String author;
    private int content_id;
    private int news_id;
    /**
     * pub_time is text while syn_time is an int, and the two are stored separately and never
     * converted into each other.
     */
    private String pub_time;
    private int syn_time;
    /**
     * Null until setThumb_img is called, and the getter returns the stored list object, not a
     * copy.
     */
    private List<String> thumb_img;
    private String title;
    private String url;

    public String getAuthor() {
        return author;
    }

    public int getContent_id() {
        return content_id;
    }

    public int getNews_id() {
        return news_id;
    }

    public String getPub_time() {
        return pub_time;
    }

    public int getSyn_time() {
        return syn_time;
    }

    public List<String> getThumb_img() {
        return thumb_img;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setContent_id(int content_id) {
        this.content_id = content_id;
    }

    public void setNews_id(int news_id) {
        this.news_id = news_id;
    }

    public void setPub_time(String pub_time) {
        this.pub_time = pub_time;
    }

    public void setSyn_time(int syn_time) {
        this.syn_time = syn_time;
    }

    public void setThumb_img(List<String> thumb_img) {
        this.thumb_img = thumb_img;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
