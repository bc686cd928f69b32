/*
 * Shows coupons in a RecyclerView, one item_coupon row each with amount and expiry date. The list
 * passed in is held by reference, not copied; clear and addCoupons change it in place and then
 * make the RecyclerView redraw every row.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belretra.traffic.bean.Coupon;
import com.belretra.traffic.shareflow.R;

import java.util.List;

public class CouponAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Public and shared with the caller, so changes made outside this class appear after the next
     * notify call.
     */
    public List<Coupon> coupons;


    public CouponAdapter(Context context, List<Coupon> coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    /**
     * Empties the backing list in place, so the list the caller passed to the constructor is
     * emptied too.
     */
    public void clear() {
        coupons.clear();
        notifyDataSetChanged();
    }

    public void addCoupons(List<Coupon> coupons) {
        this.coupons.addAll(coupons);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so bind is not reached with a null list.
        return coupons == null ? 0 : coupons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CouponViewHolder couponViewHolder = (CouponViewHolder) holder;
        couponViewHolder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false);
        return new CouponViewHolder(v);
    }

    private class CouponViewHolder extends RecyclerView.ViewHolder {

        private TextView amountView;
        private TextView expiryDateView;

        public CouponViewHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.tv_amount);
            expiryDateView = (TextView) itemView.findViewById(R.id.tv_expiry_date);
        }

        void bind(int position) {
            // A null entry sets no text, so the reused row keeps whatever it showed before.
            Coupon c = coupons.get(position);
            if (c != null) {
                amountView.setText(c.getAmount());
                expiryDateView.setText(c.getExpiryDate());
            }
        }

    }

}
