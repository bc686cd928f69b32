/*
 * Shows a list of records in a RecyclerView, each row with its content text and ctime string. The
 * adapter keeps the caller's list, clear() and addRecords() change that list and trigger a full
 * rebind, and onBindViewHolder only binds when the position is inside the list.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.bean.RecordInfo;
import com.belretra.traffic.shareflow.R;

import java.util.ArrayList;
import java.util.List;

public class RecordsAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<RecordInfo> records = new ArrayList<>();

    public RecordsAdapter(Context context, List<RecordInfo> records) {
        this.context = context;
        // The caller's list replaces the initial empty one and is changed in place from then on.
        this.records = records;
        inflater = LayoutInflater.from(context);
    }

    public void clear() {
        records.clear();
        notifyDataSetChanged();
    }

    public void addRecords(List<RecordInfo> records) {
        // Appends in order, so successive pages stay in the order they were loaded.
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecordHolder recordHolder = (RecordHolder) holder;
        // A position outside the list skips binding, and the holder keeps whatever it showed
        // before.
        if (records != null && position >= 0 && position < records.size()) {
            recordHolder.bind(records.get(position));

            recordHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_list_records, parent, false);
        return new RecordHolder(view);
    }

    private class RecordHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;

        private ImageView notifyIcon;
        private TextView titleView;
        private TextView timeView;

        public RecordHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_item);
            notifyIcon = (ImageView) itemView.findViewById(R.id.iv_notification);
            titleView = (TextView) itemView.findViewById(R.id.tv_msg_title);
            timeView = (TextView) itemView.findViewById(R.id.tv_msg_time);
        }

        public void bind(RecordInfo record) {

            titleView.setText(record.getContent());
            // ctime is shown as given, with no reformatting.
            timeView.setText(record.getCtime());
        }

    }
}
