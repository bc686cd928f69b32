/*
 * Lists point-exchange offers in a RecyclerView. Each row shows the traffic amount, the point cost
 * and a local or national label, and a buy button passes the row's Point to an OnPointBuyListener.
 * setPoints swaps the contents of the list that was passed to the constructor and rebinds every
 * row. The holder looks up its views once, and bind() fills them from the list by position.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretra.traffic.bean.Point;
import com.belretra.traffic.shareflow.R;

import java.util.List;

public class PointsAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Public and shared with the constructor's caller, and setPoints refills this same instance
     * instead of replacing it.
     */
    public List<Point> points;

    private int selectedPosition = -1;
    private OnPointBuyListener listener;

    public void setListener(OnPointBuyListener listener) {
        this.listener = listener;
    }

    public PointsAdapter(Context context, List<Point> points) {
        this.context = context;
        this.points = points;
    }

    public void setPoints(List<Point> points) {
        // The list is cleared before the copy, so passing null or an empty list leaves the adapter
        // showing no rows.
        this.points.clear();
        if (points != null && points.size() > 0) {
            this.points.addAll(points);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return points == null ? 0 : points.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PointsHolder pointsHolder = (PointsHolder) holder;
        pointsHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_points, parent, false);
        return new PointsHolder(view);
    }

    private class PointsHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rootLayout;

        private TextView typeView;
        private TextView trafficView;
        private TextView pointsView;
        private Button buyButton;

        public PointsHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_traffic);
            typeView = (TextView) itemView.findViewById(R.id.tv_traffic_type);
            trafficView = (TextView) itemView.findViewById(R.id.tv_traffic);
            pointsView = (TextView) itemView.findViewById(R.id.tv_points);
            buyButton = (Button) itemView.findViewById(R.id.btn_buy);
        }

        /**
         * A null entry leaves the row's views as they were from their last binding.
         */
        void bind(int position) {
            final Point point = points.get(position);
            if (point != null) {

                trafficView.setText(point.getTrafficValue());

                // The point value is inserted into the R.string.exchange format string.
                pointsView.setText(String.format(context.getResources().getString(R.string.exchange), point.getPointValue()));
                // isLocal picks both the label and the background: the red background for local
                // and the blue one for national.
                if (point.isLocal()) {
                    typeView.setText("本地流量");
                    rootLayout.setBackgroundResource(R.mipmap.jfbg_red);
                } else {
                    typeView.setText("全国流量");
                    rootLayout.setBackgroundResource(R.mipmap.jfbg_blue);
                }

                // The click handler is replaced on every bind and captures this binding's Point,
                // so a recycled row always buys what it currently shows. Taps do nothing until
                // setListener has been called.
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPointBuy(point);
                        }
                    }
                });
            }
        }
    }

    public interface OnPointBuyListener {
        void onPointBuy(Point point);
    }
}
