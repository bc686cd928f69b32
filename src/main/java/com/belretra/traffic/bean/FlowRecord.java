package com.belretra.traffic.bean;

/**
 * One flow-claim record: what was received and when, as the server wrote them.
 */
public class FlowRecord {

    private String content;
    private String ctime;

    public FlowRecord(String content, String ctime) {
        this.content = content;
        this.ctime = ctime;
    }

    public String getContent() {
        return content;
    }

    public String getCtime() {
        return ctime;
    }
}
