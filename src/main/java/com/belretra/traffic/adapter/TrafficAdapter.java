/*
 * Shows data-package options in a RecyclerView, turning each amount into G or M text and, in
 * selectable mode, showing a price and a discount badge and highlighting one row. In selectable
 * mode a tap stores the row's position, rebinds all rows and reports the Traffic to an
 * OnTrafficSelectListener. The non-selectable mode uses a gray layout and sets only the amount
 * text. Until a tap or another selection happens, bind() highlights row 0.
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

import com.belretra.traffic.bean.Traffic;
import com.belretra.traffic.shareflow.R;

import java.util.List;

public class TrafficAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Public, and refilled in place by setTrafficList, so it stays the same instance the
     * constructor received.
     */
    public List<Traffic> trafficList;
    private boolean selectable;

    /**
     * Row 0 is highlighted while this is NO_POSITION, but the listener is not called for that
     * default.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnTrafficSelectListener listener;

    public void setListener(OnTrafficSelectListener listener) {
        this.listener = listener;
    }

    public TrafficAdapter(Context context, List<Traffic> trafficList, boolean selectable) {
        this.context = context;
        this.trafficList = trafficList;
        this.selectable = selectable;
    }

    public void setTrafficList(List<Traffic> trafficList) {
        // Cleared first, so passing null or an empty list shows no rows; selectedPosition is not
        // reset.
        this.trafficList.clear();
        if (trafficList != null && trafficList.size() > 0) {
            this.trafficList.addAll(trafficList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return trafficList == null ? 0 : trafficList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrafficHolder trafficHolder = (TrafficHolder) holder;
        trafficHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (selectable) {
            view = LayoutInflater.from(context).inflate(R.layout.item_traffic, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_traffic_gray, parent, false);
        }
        return new TrafficHolder(view);
    }

    private class TrafficHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;

        private TextView trafficView;
        private TextView priceView;

        private ImageView discountImage;

        public TrafficHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_traffic);
            trafficView = (TextView) itemView.findViewById(R.id.tv_traffic);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            discountImage = (ImageView)itemView.findViewById(R.id.discount_img);


            if (selectable) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // No position while a data change waits for layout: the tap is ignored.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        selectedPosition = position;
                        // Rebinds every row so that the old highlight, including the default on
                        // row 0, is removed.
                        notifyDataSetChanged();

                        if (listener != null) {
                            listener.onTrafficSelect(trafficList.get(position));
                        }
                    }
                });
            }
        }

        void bind(int position) {
            Traffic traffic = trafficList.get(position);
            if (traffic != null) {

                // The amount string must parse as an int or Integer.parseInt throws
                // NumberFormatException. Exact multiples of 1024 show as whole G: "2048" becomes
                // "2G", "0" becomes "0G", and "500" stays "500M".
                if ((Integer.parseInt(traffic.getTraffic()) % 1024) == 0) {
                    trafficView.setText(Integer.parseInt(traffic.getTraffic()) / 1024 + "G");
                } else {
                    trafficView.setText(traffic.getTraffic() + "M");
                }

                if (selectable) {

                    // The local discount price is used unless it is null, empty or the literal
                    // text "null"; in those cases the national discount price is shown instead.
                    if (traffic.getDiscountPriceLocal() != null && !"".equals(traffic.getDiscountPriceLocal()) && !"null".equals(traffic.getDiscountPriceLocal())) {
                        priceView.setText(String.format(context.getResources().getString(R.string.money), traffic.getDiscountPriceLocal()));
                    } else {
                        priceView.setText(String.format(context.getResources().getString(R.string.money), traffic.getDiscountPriceNational()));
                    }


                    if (traffic.isDiscount()) {
                        discountImage.setVisibility(View.VISIBLE);
                    } else {
                        discountImage.setVisibility(View.GONE);
                    }

                    // Before any selection is made, the first item is shown as selected
                    if (selectedPosition == RecyclerView.NO_POSITION && getAdapterPosition() == 0) {
                        itemLayout.setSelected(true);
                        trafficView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                        priceView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                    } else if (getAdapterPosition() == selectedPosition) {
                        itemLayout.setSelected(true);
                        trafficView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                        priceView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                    } else {
                        itemLayout.setSelected(false);
                        trafficView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.blue_500));
                        priceView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.blue_300));
                    }
                }
            }
        }
    }

    public interface OnTrafficSelectListener {
        void onTrafficSelect(Traffic traffic);
    }
}
