/*
 * Supplies a grid of messages to an AdapterView, each cell showing a cover image and a flow
 * amount. setMsgs replaces the whole list and refreshes the grid. getView reuses recycled cells
 * through a holder kept in the view's tag, then loads the image and sets the text for that
 * position.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretra.traffic.bean.NewsMsg;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.ReLoginDialog;

import java.util.ArrayList;
import java.util.List;

public class WifiGridAdapter extends BaseAdapter {

    private List<NewsMsg> msgs = new ArrayList<>();
    private Context context;

    public WifiGridAdapter(Context context) {
        this.context = context;
    }

    public void setMsgs(List<NewsMsg> msgs) {
        // The reference is swapped rather than copied, so later changes the caller makes to that
        // list show up on the next refresh.
        this.msgs = msgs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return msgs == null ? 0 : msgs.size();
    }

    @Override
    public Object getItem(int position) {
        return msgs == null ? 0 : msgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not tied to a particular message across changes
        // to the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WifiGridHolder wifiGridHolder;
        // A new cell is inflated only when there is nothing to recycle; its holder is kept in the
        // tag so later calls can skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(ReLoginDialog.context).inflate(R.layout.item_grid_news_msg, parent, false);
            wifiGridHolder = new WifiGridHolder(convertView);
            convertView.setTag(wifiGridHolder);
        } else {
            wifiGridHolder = (WifiGridHolder) convertView.getTag();
        }

        // def_receiving_flow_ad is passed in both drawable slots that ImageLoader.loadImageResized
        // takes.
        ImageLoader.loadImageResized(context, wifiGridHolder.coverImage, msgs.get(position).getImg_url(), R.drawable.def_receiving_flow_ad, R.drawable.def_receiving_flow_ad);
        // The give_flow value and the R.string.million_cap text are joined with no separator
        // between them.
        wifiGridHolder.flowCountView.setText(msgs.get(position).getGive_flow() + context.getResources().getString(R.string.million_cap));

        return convertView;
    }

    private class WifiGridHolder {

        private ImageView coverImage;
        private TextView flowCountView;

        private WifiGridHolder(View itemView) {
            coverImage = (ImageView) itemView.findViewById(R.id.iv_msg_cover);
            flowCountView = (TextView) itemView.findViewById(R.id.tv_flow_count);
        }
    }
}
