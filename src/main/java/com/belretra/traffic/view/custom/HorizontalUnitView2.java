package com.belretra.traffic.view.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.shareflow.R;

import java.util.List;

/**
 * The flow ladder: one unit per rung in a row, labelled by the adapter. The first visibleNum units
 * are within reach and drawn lit, the others dimmed; the checked unit shows as selected. A tap on
 * any unit goes to the ItemClickListener.
 */
public class HorizontalUnitView2 extends LinearLayout {

    private LadderAdapter<?> adapter;
    private ItemClickListener itemClickListener;
    private int visibleNum = 0;
    private int checkedPos = -1;

    public HorizontalUnitView2(Context context) {
        this(context, null);
    }

    public HorizontalUnitView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(LadderAdapter<?> adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView unit = new TextView(getContext());
            unit.setText(adapter.getLabelAt(i));
            unit.setGravity(Gravity.CENTER);
            unit.setBackgroundResource(R.drawable.bg_ladder_unit);
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            unit.setPadding(0, padding, 0, padding);
            final int position = i;
            unit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(padding / 2, 0, padding / 2, 0);
            addView(unit, params);
        }
        refreshUnits();
    }

    /** Lights the first num units and checks the last of them (none when num is 0). */
    public void setVisibleNum(int num) {
        visibleNum = num;
        checkedPos = num - 1;
        refreshUnits();
    }

    /** Checks the unit at pos; -1 checks none. */
    public void setCheckedPos(int pos) {
        checkedPos = pos;
        refreshUnits();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    private void refreshUnits() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView unit = (TextView) getChildAt(i);
            unit.setSelected(i == checkedPos);
            unit.setTextColor(ContextCompat.getColor(getContext(), i == checkedPos ? R.color.white
                    : i < visibleNum ? R.color.colorPrimary : R.color.text_gray));
        }
    }

    /** The rungs, with the label that each unit shows. */
    public static abstract class LadderAdapter<T> {

        private final List<T> items;

        public LadderAdapter(List<T> items) {
            this.items = items;
        }

        public abstract String getLabel(T item);

        int getCount() {
            return items.size();
        }

        String getLabelAt(int position) {
            return getLabel(items.get(position));
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
