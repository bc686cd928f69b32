/*
 * Fills a settings list from MoreItem entries, each item_more_setting row with a left icon
 * resource, a subhead, a caption and a top divider shown only when the item asks for it. Rows are
 * recycled through a MoreSettingViewHolder kept in the view tag, so findViewById runs once per
 * inflated row. The list is used as given, and getCount reads its size directly, so it must not be
 * null.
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

public class MoreSettingAdapter extends BaseAdapter {
    private List<MoreItem>  items;
    private Context         context;


    public MoreSettingAdapter(Context context, List<MoreItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Typed lookup used by getItem and getView; positions outside the list throw from the list
     * itself.
     */
    public MoreItem getMoreItem(int position) {
        return  items.get(position);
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
        MoreSettingViewHolder       holder;
        if (convertView == null) {
            holder = new MoreSettingViewHolder();
            // Inflated with no parent, so the list gives each row its own layout parameters.
            convertView = View.inflate(context, R.layout.item_more_setting, null);
            holder.dividerView = convertView.findViewById(R.id.v_divider);
            holder.contentView = convertView.findViewById(R.id.ll_content);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_left);
            holder.subheadView = (TextView) convertView.findViewById(R.id.tv_subhead);
            holder.captionView = (TextView) convertView.findViewById(R.id.tv_caption);
            convertView.setTag(holder);
        } else {
            holder = (MoreSettingViewHolder) convertView.getTag();
        }
        MoreItem moreItem = getMoreItem(position);
        // The icon comes from a resource id in the item, so it must name a drawable.
        holder.iconView.setImageResource(moreItem.getLeftImg());
        holder.subheadView.setText(moreItem.getSubhead());
        holder.captionView.setText(moreItem.getCaption());
        // Set both ways on every bind, because a reused row may have come from an item with the
        // other divider setting.
        holder.dividerView.setVisibility(moreItem.isShowTopDivider() ? View.VISIBLE : View.GONE);

        return convertView;
    }


    /**
     * Public and static, so code outside the adapter can take a row's views from its tag.
     */
    public static class MoreSettingViewHolder {
        public View dividerView;
        public View contentView;
        public ImageView iconView;
        public TextView subheadView;
        public TextView captionView;
    }
}
