/*
 * The pager adapter, the dot row and the auto-turn timer are all set up together by setAdapter.
 * Auto-turning is a loop through the page listener: the handler runs scroller, which moves the
 * pager to the next page; onPageSelected then marks that dot and calls scheduleNext, which posts
 * scroller again. A manual swipe therefore also restarts the three-second wait. release only
 * removes the pending post, so a later page change starts the loop again.
 */
package com.belretra.traffic.view.custom.lbanners;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belretra.traffic.view.custom.lbanners.adapter.BannerViewFactory;
import com.belretra.traffic.view.custom.lbanners.effect.TransitionEffect;
import com.belretra.traffic.view.custom.lbanners.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner carousel: a ViewPager with one page per item, built by a BannerViewFactory, and a row
 * of dots at the bottom. With more than one item it turns to the next page every few seconds,
 * until release().
 */
public class LMBanners extends FrameLayout {

    private static final long SCROLL_INTERVAL = 3000;

    private final ViewPager pager;
    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wraps from the last page back to 0; with 3 pages, page 2 goes to (2 + 1) % 3 = 0. It does
     * not repost itself; the next post comes from onPageSelected.
     */
    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = pager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount());
            }
        }
    };

    public LMBanners(Context context) {
        this(context, null);
    }

    public LMBanners(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // Gives the ViewPager a unique id so that its state can be saved and restored.
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markDot(position);
                scheduleNext();
            }
        });
    }

    /** Shows one page per item, made by factory, from the first item on. */
    public <T> void setAdapter(final BannerViewFactory<T> factory, final List<T> items) {
        // The copy fixes the page count at the moment of the call, so later changes to the
        // caller's list cannot put it out of step with the dots.
        final List<T> data = new ArrayList<>(items);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the View that instantiateItem returns, so an identity check
                // is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The factory builds a fresh View each time the pager asks for a page; destroyItem
                // removes pages the pager no longer keeps.
                View page = factory.createView(LMBanners.this, getContext(), position, data.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The old dots are cleared so that a second setAdapter call leaves one dot per item.
        indicator.removeAllViews();
        int size = DisplayUtils.dp2px(getContext(), 6);
        for (int i = 0; i < data.size(); i++) {
            View dot = new View(getContext());
            // Each dot gets its own GradientDrawable, so markDot can recolour one dot without
            // changing the others.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(dot, params);
        }
        // The first dot is marked and the timer started here, because the listener only reacts to
        // later page changes.
        markDot(0);
        scheduleNext();
    }

    /** The space under the dots, in dp. */
    public void setIndicatorBottomPadding(int dp) {
        // The value is converted from dp to pixels, so the space stays the same physical size on
        // any screen density.
        indicator.setPadding(0, 0, 0, DisplayUtils.dp2px(getContext(), dp));
    }

    public void setHoriZontalTransitionEffect(TransitionEffect effect) {
        // Default is the ViewPager's own slide, so no page transformer is set.
        pager.setPageTransformer(false, null);
    }

    /** Stops the turning of the pages; called when the screen goes away. */
    public void release() {
        // Removes only the pending post; after this, a later page change would call scheduleNext
        // and start the turning again.
        handler.removeCallbacks(scroller);
    }

    private void scheduleNext() {
        // Any earlier post is cleared first, so only one turn is ever pending.
        handler.removeCallbacks(scroller);
        PagerAdapter adapter = pager.getAdapter();
        // With one page or no pages nothing is posted, so a single banner stays still.
        if (adapter != null && adapter.getCount() > 1) {
            handler.postDelayed(scroller, SCROLL_INTERVAL);
        }
    }

    private void markDot(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            // The cast holds because setAdapter gives every dot a GradientDrawable background.
            GradientDrawable shape = (GradientDrawable) indicator.getChildAt(i).getBackground();
            shape.setColor(i == position ? 0xFFFFFFFF : 0x80FFFFFF);
        }
    }
}
