/*
 * Shows messages in a RecyclerView, each item_list_msg row with title, time and content, and with
 * read state shown through the icon background and title color. The list passed to the constructor
 * replaces the empty list the field starts with. clear and addMessages edit that list in place and
 * then make every row redraw.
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

import com.belretra.traffic.bean.MessageInfo;
import com.belretra.traffic.shareflow.R;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor overwrites this starting list, so a null passed there leaves the field null.
     */
    private List<MessageInfo> messages = new ArrayList<>();


    public MessageAdapter(Context context, List<MessageInfo> messages) {
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Empties the list the caller passed in, since it is the same object.
     */
    public void clear() {
        messages.clear();
        notifyDataSetChanged();
    }

    public void addMessages(List<MessageInfo> messages) {
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        // Guards against a null list and a position outside it; in that case nothing is bound and
        // the row keeps its old content.
        if (messages != null && position >= 0 && position < messages.size()) {
            messageViewHolder.bind(messages.get(position));
            messageViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_list_msg, parent, false);
        return new MessageViewHolder(v);
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLayout;
        private ImageView notificationIcon;
        private TextView titleView;
        private TextView timeView;
        private TextView descView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_item);
            notificationIcon = (ImageView) itemView.findViewById(R.id.iv_notification);
            titleView = (TextView) itemView.findViewById(R.id.tv_msg_title);
            timeView = (TextView) itemView.findViewById(R.id.tv_msg_time);
            descView = (TextView) itemView.findViewById(R.id.tv_msg_desc);
        }

        /**
         * Sets every field on each call, so a recycled row shows nothing from the message it held
         * before.
         */
        public void bind(MessageInfo message) {
            titleView.setText(message.getTitle());
            timeView.setText(message.getTime());
            descView.setText(message.getContent());
            // Read messages get the read background and the support text color; unread ones the
            // plain background and the display color. Both branches set both values, so a reused
            // row never keeps the other state's look.
            if (message.isRead()) {
                notificationIcon.setBackgroundResource(R.drawable.bg_msg_notification_read);
                // The color is resolved through the item view's own context.
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_color_support));
            } else {
                notificationIcon.setBackgroundResource(R.drawable.bg_msg_notification);
                titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.text_color_display));
            }
        }
    }
}
