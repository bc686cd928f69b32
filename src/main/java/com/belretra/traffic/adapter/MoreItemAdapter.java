/*
 * Fills a list of menu rows from MoreItem entries: each row shows a left icon resource, a subhead,
 * a caption and, when the item asks for it, a top divider. Rows are inflated from item_more and
 * reused through a MoreViewHolder kept in the view tag. The list is used as given, and getCount
 * reads its size directly, so it must not be null.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretra.traffic.bean.MoreItem;
import com.belretra.traffic.shareflow.R;

import java.util.List;

public class MoreItemAdapter extends BaseAdapter {
    private List<MoreItem> items;
    private Context context;

    public MoreItemAdapter(Context context, List<MoreItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Typed access shared by getItem and getView; a click handler can use it to get the MoreItem
     * without a cast.
     */
    public MoreItem getMoreItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMoreItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MoreViewHolder holder;
        if (convertView == null) {
            holder = new MoreViewHolder();
            // Inflated with no parent, so the layout parameters of the XML root are not applied;
            // the list supplies its own.
            convertView = View.inflate(context, R.layout.item_more, null);
            holder.dividerView = convertView.findViewById(R.id.v_divider);
            holder.contentView = convertView.findViewById(R.id.ll_content);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_left);
            holder.subheadView = (TextView) convertView.findViewById(R.id.tv_subhead);
            holder.captionView = (TextView) convertView.findViewById(R.id.tv_caption);
            convertView.setTag(holder);
        } else {
            holder = (MoreViewHolder) convertView.getTag();
        }

        MoreItem moreItem = getMoreItem(position);
        // The left image is a resource id taken from the item, so it must name a drawable.
        holder.iconView.setImageResource(moreItem.getLeftImg());
        holder.subheadView.setText(moreItem.getSubhead());
        holder.captionView.setText(moreItem.getCaption());

        // Visibility is set both ways on every bind, because a recycled row may come from an item
        // with the other setting.
        holder.dividerView.setVisibility(moreItem.isShowTopDivider() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Public and static, so outside code can read a row's views from its tag.
     */
    public static class MoreViewHolder {
        public View dividerView;
        public View contentView;
        public ImageView iconView;
        public TextView subheadView;
        public TextView captionView;
    }
}
