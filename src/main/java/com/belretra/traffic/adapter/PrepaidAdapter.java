/*
 * Shows prepaid amounts, each with a discount figure, in a RecyclerView, in one of two modes that
 * are fixed at construction. In selectable mode the item_prepaid layout is used, tapping a row
 * records its position, all rows are rebound so only that row is highlighted, and the chosen
 * Prepaid goes to an OnPrepaidSelectListener. Otherwise the item_prepaid_gray layout is used, with
 * no click handling and no highlight colours. selectedPosition is shared between the click
 * handler, setSelectedPosition and bind().
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.bean.Prepaid;
import com.belretra.traffic.shareflow.R;

import java.util.List;

public class PrepaidAdapter extends RecyclerView.Adapter {

    private Context context;
    public List<Prepaid> prepaids;
    private boolean selectable;

    /**
     * NO_POSITION means no row is highlighted; this adapter does not pick a default row.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnPrepaidSelectListener listener;

    /**
     * Lets the caller preselect a row; the full rebind moves the highlight to the new position.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setListener(OnPrepaidSelectListener listener) {
        this.listener = listener;
    }

    public PrepaidAdapter(Context context, List<Prepaid> prepaids, boolean selectable) {
        this.context = context;
        this.prepaids = prepaids;
        this.selectable = selectable;
    }

    /**
     * Refills the constructor's list in place; selectedPosition is kept, so the highlight stays on
     * the same index.
     */
    public void setPrepaids(List<Prepaid> prepaids) {
        this.prepaids.clear();
        if (prepaids != null && prepaids.size() > 0) {
            this.prepaids.addAll(prepaids);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return prepaids == null ? 0 : prepaids.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PrepaidHolder prepaidHolder = (PrepaidHolder) holder;
        prepaidHolder.bind(prepaids.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The selectable flag cannot change after construction, so every holder uses the same
        // layout.
        if (selectable) {
            view = LayoutInflater.from(context).inflate(R.layout.item_prepaid, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_prepaid_gray, parent, false);
        }
        return new PrepaidHolder(view);
    }

    private class PrepaidHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;

        private TextView moneyView;
        private TextView discountView;

        public PrepaidHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_prepaid);
            moneyView = (TextView) itemView.findViewById(R.id.tv_money);
            discountView = (TextView) itemView.findViewById(R.id.tv_discount_money);


            // Click handling is attached once per holder, not once per bind, so it reads the
            // current adapter position at tap time.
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
                        // A full rebind is needed because the previously selected row also has to
                        // drop its highlight, and its position is not stored separately.
                        notifyDataSetChanged();

                        if (listener != null) {
                            // The listener is called after the highlight update. For example,
                            // tapping the third row sets selectedPosition to 2 and then reports
                            // prepaids.get(2).
                            listener.onPrepaidSelect(prepaids.get(position));
                        }
                    }
                });
            }
        }

        void bind(Prepaid prepaid) {
            if (prepaid != null) {

                String moneyValue = prepaid.getMoney();
                // Both amounts are passed as strings into resource format strings, so their
                // formatting depends on the values the bean holds.
                moneyView.setText(String.format(context.getResources().getString(R.string.money), moneyValue));

                String discountMoneyValue = prepaid.getDiscountMoney();
                discountView.setText(String.format(context.getResources().getString(R.string.prepaid_discount_money), discountMoneyValue));

                if (selectable) {
                    // Compared against the live adapter position. The selected row gets selected
                    // state and white text, and the others get blue_500 and blue_300 text.
                    if (getAdapterPosition() == selectedPosition) {
                        itemLayout.setSelected(true);
                        moneyView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                        discountView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
                    } else {
                        itemLayout.setSelected(false);
                        moneyView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.blue_500));
                        discountView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.blue_300));
                    }
                }
            }
        }
    }

    public interface OnPrepaidSelectListener {
        void onPrepaidSelect(Prepaid prepaid);
    }
}
