/*
 * Shows a list of FlowRecord items in a RecyclerView, one row per record with its content text and
 * its time text. The adapter keeps the caller's list as its own data, so clear() and addRecords()
 * change that same list and then redraw every row. onCreateViewHolder inflates a row and wraps it
 * in a holder, and onBindViewHolder fills that holder from the record at its position.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belretra.traffic.bean.FlowRecord;
import com.belretra.traffic.shareflow.R;

import java.util.List;

public class FlowRecordAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * This is the list object passed to the constructor, so changes made here are seen by the
     * caller and the reverse.
     */
    private List<FlowRecord> records;
    private LayoutInflater inflater;

    public FlowRecordAdapter(Context context, List<FlowRecord> records) {
        this.context = context;
        this.records = records;
        inflater = LayoutInflater.from(this.context);
    }

    public void clear() {
        records.clear();
        notifyDataSetChanged();
    }

    public void addRecords(List<FlowRecord> records) {
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id changes when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FlowRecordViewHolder recordViewHolder = (FlowRecordViewHolder)viewHolder;
        // With a null list or a position outside the list, the row is not bound and keeps the text
        // it showed before.
        if (records != null && position >= 0 && position < records.size()) {
            recordViewHolder.bind(records.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // With attachToRoot false the parent only supplies layout params, and RecyclerView adds
        // the row to itself later.
        View itemView = inflater.inflate(R.layout.item_list_traffic_record, viewGroup, false);
        return new FlowRecordViewHolder(itemView);
    }

    /**
     * Looks up the two text views once for each inflated row, so binding a reused row only sets
     * text.
     */
    private class FlowRecordViewHolder extends RecyclerView.ViewHolder{

        private TextView contentView;
        private TextView timeView;

        public FlowRecordViewHolder(View view) {
            super(view);
            contentView = (TextView)view.findViewById(R.id.tv_traffic_record_content);
            timeView = (TextView)view.findViewById(R.id.tv_traffic_record_time);
        }

        public void bind(FlowRecord record) {

            contentView.setText(record.getContent());
            timeView.setText(record.getCtime());

        }

    }
}
