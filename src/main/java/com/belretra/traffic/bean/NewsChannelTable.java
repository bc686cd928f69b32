package com.belretra.traffic.bean;

import java.io.Serializable;

/**
 * A news channel tab: its name, its id on the server, its list type and its place among the tabs.
 * It is kept in the cache between starts, so it is Serializable.
 */
public class NewsChannelTable implements Serializable {

    private final String newsChannelName;
    private final String newsChannelId;
    private final String newsChannelType;
    private final boolean newsChannelSelect;
    private final int newsChannelIndex;
    private final boolean newsChannelFixed;

    public NewsChannelTable(String newsChannelName, String newsChannelId, String newsChannelType,
                            boolean newsChannelSelect, int newsChannelIndex, boolean newsChannelFixed) {
        this.newsChannelName = newsChannelName;
        this.newsChannelId = newsChannelId;
        this.newsChannelType = newsChannelType;
        this.newsChannelSelect = newsChannelSelect;
        this.newsChannelIndex = newsChannelIndex;
        this.newsChannelFixed = newsChannelFixed;
    }

    public String getNewsChannelName() {
        return newsChannelName;
    }

    public String getNewsChannelId() {
        return newsChannelId;
    }

    public String getNewsChannelType() {
        return newsChannelType;
    }

    public int getNewsChannelIndex() {
        return newsChannelIndex;
    }
}
