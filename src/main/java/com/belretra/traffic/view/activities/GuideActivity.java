/*
 * Shows a swipeable guide of server-supplied banner images with a row of dots, then leads to the
 * main screen. afterInit requests the banner board, and its success callback builds a Banner, an
 * ImageView and a dot for each entry. It then sets an adapter over the images and keeps the dots
 * in step through a page listener. The last page swaps the dots for a start button. That button, a
 * failed request, a server error or unreadable data each call goToMain, which opens Main2Activity
 * and closes the guide.
 */
package com.belretra.traffic.view.activities;

import android.content.Intent;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belretra.traffic.AppConfig;
import com.belretra.traffic.Main2Activity;
import com.belretra.traffic.api.ApiCallback;
import com.belretra.traffic.api.ApiService;
import com.belretra.traffic.bean.Banner;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 轮播引导页
 */
public class GuideActivity extends BaseActivity {
    private ViewPager pager;
    private TextView tvStart;
    private LinearLayout pointContainer;
    /**
     * Set only in the success callback and read by the adapter's count and by the image loads. The
     * banner at index i matches imageViews entry i and dot i.
     */
    private List<Banner> banners;
    private List<ImageView> imageViews;

    /**
     * Converted from 8 dp and 4 dp in initData. At density 2.0 they are 16 and 8 pixels, with the
     * int cast dropping any fraction.
     */
    private int pointSize;  // 小点尺寸
    private int pointMargin;  // 小点间隙

    /**
     * 自定义ViewPage适配器
     */
    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * The views are built once and reused: instantiateItem adds the stored view for a position
         * and destroyItem removes it, but neither creates nor discards a view.
         */
        private List<ImageView> views = new ArrayList<>();

        private ImagePagerAdapter(List<ImageView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            // Counts banners rather than views. The two lists are the same size whenever the
            // adapter is set, since each parsed banner adds one image.
            return banners == null ? 0 : banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check identifies the
            // page.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            container.addView(views.get(position));

            return views.get(position);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initData() {
        super.initData();
        // 像素转换：dp转换为像素
        pointSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        pointMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void initView() {
        pager = findView(R.id.vp_guide);
        tvStart = findView(R.id.btn_start_app);
        pointContainer = findView(R.id.linear_point_list);
        // The start button only leads to the main screen; updateIndicator shows it on the last
        // page.
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
    }

    /**
     * 加载引导页面轮播banner
     */
    private void loadBanners() {
        // Requests the guide's banner board. A failure, a server error or an answer that cannot be
        // read goes straight to the main screen.
        ApiService.getAdvertBoard("1", new ApiCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                super.onFailure(errorNo, strMsg);
                goToMain();
            }

            @Override
            protected void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                // A guide closed before the answer came starts no image load.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                // Both lists start empty before parsing. Each image URL gets AppConfig.ossUrl
                // prepended.
                banners = new ArrayList<Banner>();
                imageViews = new ArrayList<ImageView>();
                try {
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject bannerObj = dataArray.getJSONObject(i);
                        banners.add(new Banner(bannerObj.getInt("content_id"),
                                               bannerObj.getString("title"),
                                               AppConfig.ossUrl + bannerObj.getString("img_url"),
                                               bannerObj.getString("html_url")));

                        // Called after the banner at index i is added, since addBannerImage reads
                        // banners.get(i). Each entry also adds one dot.
                        addBannerImage(i);
                        addPointView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error leaves the images and dots built so far unused and goes
                    // straight to the main screen. The return keeps the adapter from being set.
                    goToMain();
                    return;
                }

                // 设置ViewPager适配器
                pager.setAdapter(new ImagePagerAdapter(imageViews));

                // 监听页面变化
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // For example, with three pages, selecting page 1 turns dot 1 red, while
                        // page 2 hides the dots and shows the start button.
                        updateIndicator(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // 初始化底部指示器
                updateIndicator(0);
            }

            @Override
            protected void onError() {
                super.onError();
                goToMain();
            }
        });
    }

    /**
     * 从服务器加载图片
     *
     * @param position
     */
    private void addBannerImage(int position) {
        ImageView image = new ImageView(context);
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        // Both sizes fill the pager; FILL_PARENT is the older name for MATCH_PARENT.
        lp.height = ViewPager.LayoutParams.FILL_PARENT;  // 高度充满自己控件的高度
        lp.width = ViewPager.LayoutParams.FILL_PARENT;
        image.setScaleType(ImageView.ScaleType.FIT_XY);   // 设置图片显示大小充满了控件
        image.setLayoutParams(lp);
        // 显示图片
        Glide.with(context).load(banners.get(position).getImgUrl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .centerCrop()
                .into(image);
        // Appended at the same index as its banner, which the adapter's positions rely on.
        imageViews.add(image);
    }

    /**
     * 跳转首页
     */
    private void goToMain() {
        // finish removes the guide, so Back from the main screen does not return to it.
        startActivity(new Intent(this, Main2Activity.class));
        finish();
    }

    /**
     * 添加指示器小点
     */
    private void addPointView() {
        // 向指示器容器添加指示点
        ImageView point = new ImageView(context);
        // Each dot is a square pointSize wide, with pointMargin on both sides. At density 2.0 the
        // dots are 16 px wide and 16 px apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointSize, pointSize);
        params.rightMargin = pointMargin;
        params.leftMargin = pointMargin;
        point.setLayoutParams(params);

        // Dots have no background until updateIndicator colours them.
        pointContainer.addView(point);
    }

    /**
     * 修改指示器的状态
     *
     * @param position
     */
    private void updateIndicator(int position) {
        // The last page hides the dots and shows the start button. With a single banner, or none,
        // page 0 is the last, so the dots never show.
        if (position >= imageViews.size() - 1) {
            pointContainer.setVisibility(View.GONE);
            tvStart.setVisibility(View.VISIBLE);
        } else {
            pointContainer.setVisibility(View.VISIBLE);
            tvStart.setVisibility(View.GONE);
            // With three images, position 1 paints dots 0 and 2 white and dot 1 red, while
            // position 2 takes the branch above. The last dot is created but only shows while
            // another page is selected.
            for (int i = 0; i < pointContainer.getChildCount(); i++) {
                if (i != position) {
                    pointContainer.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.shape_point_white));
                }
            }

            // Here position is below imageViews.size() - 1, so a dot exists at this index.
            pointContainer.getChildAt(position).setBackground(getResources().getDrawable(R.drawable.shape_point_red));
        }
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        // Relies on initView having found the pager, the start button and the dot container.
        loadBanners();
    }
}
