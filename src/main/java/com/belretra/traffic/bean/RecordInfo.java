package com.belretra.traffic.bean;

/**
 * One consumption record: what was bought and when, as the server wrote them.
 */
public class RecordInfo {

    private String content;
    private String ctime;

    public String getContent() {
        return content;
    }

    public String getCtime() {
        return ctime;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }
}
