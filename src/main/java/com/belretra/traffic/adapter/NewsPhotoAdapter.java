/*
 * Shows news items that carry thumbnails in a RecyclerView, with one to three images per row, and
 * opens an item's title and URL in WebViewActivity when the row is tapped. The adapter keeps a
 * reference to the list it is given, so clear() and addNews() change that same list and then ask
 * for a full rebind. onCreateViewHolder inflates item_news_photo and builds a NewsPhotoHolder,
 * which finds its views once. onBindViewHolder then calls bind(), which sets the text and picks
 * how many image slots to show and how tall the image group is.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretra.traffic.App;
import com.belretra.traffic.bean.NewsBean;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.DensityUtil;
import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.util.TimeUtil;
import com.belretra.traffic.view.activities.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsPhotoAdapter extends RecyclerView.Adapter {

    /**
     * The initial empty list is replaced in the constructor by the caller's list, so it is only
     * the value until construction finishes.
     */
    private List<NewsBean> newsList = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    public NewsPhotoAdapter(Context context, List<NewsBean> listNews) {
        this.context = context;
        // The caller's list is stored as is, not copied, so later changes to it through clear() or
        // addNews() are visible to the caller.
        this.newsList = listNews;
        inflater = LayoutInflater.from(context);
    }

    public void clear() {
        newsList.clear();
        notifyDataSetChanged();
    }

    public void addNews(List<NewsBean> listNews) {
        // Appends to the end, so pages of news fetched one after another stay in arrival order; a
        // null argument would throw from addAll.
        newsList.addAll(listNews);
        notifyDataSetChanged();
    }

    /**
     * Gives the caller the same count that getItemCount reports, but without the null guard.
     */
    public int getNewsCount() {
        return newsList.size();
    }

    @Override
    public int getItemCount() {
        return newsList == null ? 0 : newsList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NewsPhotoHolder photoHolder = (NewsPhotoHolder) holder;
        // Bounds are checked so that a stale position from the RecyclerView leaves the holder
        // showing its previous content rather than throwing.
        if (newsList != null && position >= 0 && position < newsList.size()) {
            photoHolder.bind(newsList.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_news_photo, parent, false);
        return new NewsPhotoHolder(view);
    }

    /**
     * Inner (non-static) class, so it reads the adapter's newsList and context directly.
     */
    private class NewsPhotoHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;

        private LinearLayout summaryGroup;
        private ImageView leftImage;
        private ImageView middleImage;
        private ImageView rightImage;
        private TextView titleView;
        private TextView sourceView;
        private TextView timeView;

        public NewsPhotoHolder(View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.ll_root);
            summaryGroup = (LinearLayout) itemView.findViewById(R.id.news_summary_photo_iv_group);
            leftImage = (ImageView) itemView.findViewById(R.id.news_summary_photo_iv_left);
            middleImage = (ImageView) itemView.findViewById(R.id.news_summary_photo_iv_middle);
            rightImage = (ImageView) itemView.findViewById(R.id.news_summary_photo_iv_right);
            titleView = (TextView) itemView.findViewById(R.id.news_summary_title_tv);
            sourceView = (TextView) itemView.findViewById(R.id.source_tv);
            timeView = (TextView) itemView.findViewById(R.id.news_summary_ptime_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, not captured at bind time, so it follows
                    // inserts and removals made after the row was bound.
                    int position = getAdapterPosition();
                    // The adapter position is offset by one relative to the list
                    NewsBean newsBean = newsList.get(position - 1);
                    // The title goes in the "name" extra and the link in the "url" extra, and both
                    // are read from the bean at the time of the tap.
                    Intent intent = new Intent();
                    intent.setClass(context, WebViewActivity.class);
                    intent.putExtra("name", newsBean.getTitle());
                    intent.putExtra("url", newsBean.getUrl());
                    context.startActivity(intent);
                }
            });
        }

        public void bind(NewsBean news) {
            String title = news.getTitle();
            String source = news.getAuthor();
            String time = news.getPub_time();
            titleView.setText(title);
            sourceView.setText(source);
            // The publish time is reformatted with TimeUtil.FORMAT rather than shown as it
            // arrives.
            timeView.setText(TimeUtil.formatTime(time, TimeUtil.FORMAT));

            // The values 84, 114 and 144 are passed through DensityUtil.dp2px, so more thumbnails
            // give a shorter group: three images use the 84 value and a single image uses the 144
            // value.
            int heightForThree = DensityUtil.dp2px(App.getInstance(), 84.0F);
            int heightForTwo = DensityUtil.dp2px(App.getInstance(), 114.0F);
            int heightForOne = DensityUtil.dp2px(App.getInstance(), 144.0F);

            // A null URL later hides the matching ImageView, so each slot starts as hidden until a
            // thumbnail fills it.
            String leftUrl = null;
            String middleUrl = null;
            String rightUrl = null;
            // The image group's height depends on how many thumbnails are shown
            ViewGroup.LayoutParams layoutParams = summaryGroup.getLayoutParams();
            if (news.getThumb_img() != null) {
                int size = news.getThumb_img().size();
                // Only the first three entries are ever used. For example, a list of five URLs
                // fills left, middle and right with entries 0 to 2 and uses the three-image
                // height.
                if (size >= 3) {
                    leftUrl = news.getThumb_img().get(0);
                    middleUrl = news.getThumb_img().get(1);
                    rightUrl = news.getThumb_img().get(2);
                    layoutParams.height = heightForThree;
                } else if (size >= 2) {
                    leftUrl = news.getThumb_img().get(0);
                    middleUrl = news.getThumb_img().get(1);
                    layoutParams.height = heightForTwo;
                } else if (size >= 1) {
                    leftUrl = news.getThumb_img().get(0);
                    layoutParams.height = heightForOne;
                }
            }

            if (leftUrl != null) {
                leftImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, leftImage, leftUrl);
            } else {
                // GONE rather than INVISIBLE, so hidden slots take no space and the visible images
                // share the row; this also clears images left over from a recycled row.
                leftImage.setVisibility(View.GONE);
            }
            if (middleUrl != null) {
                middleImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, middleImage, middleUrl);
            } else {
                middleImage.setVisibility(View.GONE);
            }
            if (rightUrl != null) {
                rightImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, rightImage, rightUrl);
            } else {
                rightImage.setVisibility(View.GONE);
            }
            // The modified params are set back so that the new height is applied to the view
            // group.
            summaryGroup.setLayoutParams(layoutParams);
        }

    }
}
