package com.belretra.traffic.bean;

/**
 * A message of the message centre. Nothing marks a message read yet, so isRead() stays false.
 */
public class MessageInfo {

    private String title;
    private String content;
    private String time;
    private boolean read;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }

    public boolean isRead() {
        return read;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
