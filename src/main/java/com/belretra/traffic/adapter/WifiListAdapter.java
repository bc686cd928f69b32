/*
 * Shows nearby Wi-Fi networks in a RecyclerView, each item_loadl_wifi row with a signal icon
 * chosen from the network's level, its SSID and a keyed icon. replaceData refills in place the
 * list given to the constructor. The level travels from onBindViewHolder to the holder's bind
 * through the public field level, so it is set right before each bind. Row taps go to the single
 * WifiItemListener set with setListener.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretra.traffic.bean.LoadlWifiBean;
import com.belretra.traffic.shareflow.R;

import java.util.List;

/**
 * 加载wifi列表适配器.
 *
 *
 */

public class WifiListAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, so replaceData also changes the caller's list; a null list gives zero
     * rows.
     */
    public List<LoadlWifiBean> wifiList;
    private Context context;
    private WifiItemListener listener;
    private int selected = -1;
    /**
     * Holds the level of the row bound most recently; bind reads this field, not the bean's level.
     */
    public int level;

    public void setListener(WifiItemListener listener) {
        this.listener = listener;
    }

    public WifiListAdapter(Context context, List<LoadlWifiBean> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
    }

    /**
     * Null or empty input leaves the list empty; entries are copied into the same list object, so
     * the caller's reference stays in use.
     */
    public void replaceData(List<LoadlWifiBean> loadlWifiBeans) {
        wifiList.clear();
        if (loadlWifiBeans != null && loadlWifiBeans.size() > 0) {
            wifiList.addAll(loadlWifiBeans);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wifiList == null ? 0 : wifiList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WifiViewHolder wifiViewHolder = (WifiViewHolder) holder;
        // Must come before bind, which picks the signal icon from this field.
        level = wifiList.get(position).getLevel();
        wifiViewHolder.bind(wifiList.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_loadl_wifi, parent, false);
        return new WifiViewHolder(v);
    }

    /**
     * wifi列表项点击监听器
     *
     */
    public interface WifiItemListener {
        void onWifiSelected(LoadlWifiBean item);
    }

    private class WifiViewHolder extends RecyclerView.ViewHolder {

        private ImageView signalView;
        private TextView ssidView;
        private ImageView keyedView;

        public WifiViewHolder(final View itemView) {
            super(itemView);
            signalView = (ImageView) itemView.findViewById(R.id.iv_left);
            ssidView = (TextView) itemView.findViewById(R.id.tv_ssid);
            keyedView = (ImageView) itemView.findViewById(R.id.img_wifi_status_keyed);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current place in the data, which can
                    // differ from the position it was bound at.
                    int position = getAdapterPosition();
                    // No position while a data change waits for layout: the tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (listener != null) {
                        listener.onWifiSelected(wifiList.get(position - 1));
                    }
                }
            });
        }

        void bind(LoadlWifiBean bean) {
            if (bean != null) {
                // Levels 1 to 4 map to animation frames 0 to 3, and any other level, such as 0 or
                // 5, falls back to frame 0; level 3, for example, shows
                // connect_enable_wifi_animation_2.
                switch (level){
                    case 1:
                        signalView.setImageResource(R.drawable.connect_enable_wifi_animation_0);
                        break;
                    case 2:
                        signalView.setImageResource(R.drawable.connect_enable_wifi_animation_1);
                        break;
                    case 3:
                        signalView.setImageResource(R.drawable.connect_enable_wifi_animation_2);
                        break;
                    case 4:
                        signalView.setImageResource(R.drawable.connect_enable_wifi_animation_3);
                        break;
                    default:
                        signalView.setImageResource(R.drawable.connect_enable_wifi_animation_0);
                }

                ssidView.setText(bean.getSsid());
                // The keyed icon is set on every row, whatever the bean holds.
                keyedView.setImageResource(R.drawable.wifi_status_keyed);

            }
        }

    }


}
