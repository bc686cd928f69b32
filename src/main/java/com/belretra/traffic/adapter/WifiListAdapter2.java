/*
 * Lists Wi-Fi networks in a RecyclerView, showing an icon, the SSID, the operator and whether the
 * network is available. setWifiList refills the list passed to the constructor and rebinds every
 * row. Tapping a row passes that network to an OnWiFiClickListener. bind() loads the icon from a
 * URL built from AppConfig.ossUrl and the network's icon path.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.AppConfig;
import com.belretra.traffic.bean.OperatorWiFi;
import com.belretra.traffic.shareflow.R;
import com.image.cache.request.ImageLoaders;

import java.util.List;

public class WifiListAdapter2 extends RecyclerView.Adapter {

    private Context context;
    /**
     * Public, and refilled in place by setWifiList, so it remains the constructor's instance.
     */
    public List<OperatorWiFi> wifiList;

    private int selectedPosition = -1;
    private OnWiFiClickListener listener;

    public void setListener(OnWiFiClickListener listener) {
        this.listener = listener;
    }

    public WifiListAdapter2(Context context, List<OperatorWiFi> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
    }

    public void setWifiList(List<OperatorWiFi> wifiList) {
        // Cleared before the copy, so null or an empty list leaves no rows.
        this.wifiList.clear();
        if (wifiList != null && wifiList.size() > 0) {
            this.wifiList.addAll(wifiList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wifiList == null ? 0 : wifiList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WifiHolder wifiHolder = (WifiHolder) holder;
        wifiHolder.bind(wifiList.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_wifi, parent, false);
        return new WifiHolder(view);
    }

    private class WifiHolder extends RecyclerView.ViewHolder {

        private LinearLayout contentLayout;

        private ImageView iconImage;
        private TextView ssidView;
        private TextView operatorView;
        private TextView availableView;

        public WifiHolder(View itemView) {
            super(itemView);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_content);
            iconImage = (ImageView) itemView.findViewById(R.id.iv_left);
            ssidView = (TextView) itemView.findViewById(R.id.tv_ssid);
            operatorView = (TextView) itemView.findViewById(R.id.tv_operator);
            availableView = (TextView) itemView.findViewById(R.id.tv_available);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, so it follows changes made after
                    // the row was bound.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onWiFiSelected(wifiList.get(position));
                    }
                }
            });
        }

        void bind(OperatorWiFi wiFi) {
            if (wiFi != null) {

                // The icon URL is AppConfig.ossUrl with the icon path appended directly, with no
                // separator added between them, and the loaded image is cached.
                new ImageLoaders.Builder().url(AppConfig.ossUrl + wiFi.getIcon())
                        .target(iconImage)
                        .setCacheEnabled(true)
                        .execute();


                ssidView.setText(wiFi.getSsid());
                operatorView.setText(wiFi.getOperator());

                // isAvailable picks both the status text and its colour: geek_green when the
                // network is available and red when it is not.
                if (wiFi.isAvailable()) {
                    availableView.setText("可用");
                    availableView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.geek_green));
                } else {
                    availableView.setText("不可用");
                    availableView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.red));
                }
            }
        }
    }

    public interface OnWiFiClickListener {
        void onWiFiSelected(OperatorWiFi wiFi);
    }
}
