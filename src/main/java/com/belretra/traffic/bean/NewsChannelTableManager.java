/*
 * Builds the default news channel list from two parallel string-array resources, one of names and
 * one of ids, and pairs them by index.
 */
package com.belretra.traffic.bean;

import com.belretra.traffic.App;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.shareflow.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewsChannelTableManager {

    /**
     * Builds the default channel list from the static name and id resource arrays.
     */
    public static List<NewsChannelTable> loadNewsChannelsStatic() {
        // Names and ids are read at the same index, so both arrays must have the same order, and
        // the id array must be at least as long as the name array or get(i) throws
        // IndexOutOfBoundsException.
        List<String> newsItemName = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.news_channel_name_static));
        List<String> newsApiId = Arrays.asList(App.getInstance().getResources().getStringArray(R.array.news_channel_id_static));
        List<NewsChannelTable> mChannelTableList = new ArrayList<NewsChannelTable>();
        // The name array sets the loop bound, so ids past its end are ignored.
        for (int i = 0; i < newsItemName.size(); i++) {
            // The boolean i <= 5 is true only for the first six entries, indices 0 to 5, so the
            // entry at index 6 gets false. The index itself is passed as the next argument, and
            // the last argument is true for every entry.
            NewsChannelTable channelTable = new NewsChannelTable(newsItemName.get(i), newsApiId.get(i),
                    AppConfig.getListType(newsApiId.get(i)), i <= 5, i, true);
            mChannelTableList.add(channelTable);
        }
        return mChannelTableList;
    }
}
