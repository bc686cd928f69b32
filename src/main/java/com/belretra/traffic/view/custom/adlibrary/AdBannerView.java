/*
 * The current index is shared by the timer runnable, show() and the click handler. The timer
 * starts in onAttachedToWindow, and only if auto play was set before the view was attached. It
 * stops in onDetachedFromWindow, and each tick reposts itself.
 */
package com.belretra.traffic.view.custom.adlibrary;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belretra.traffic.util.ImageLoader;
import com.belretra.traffic.view.custom.adlibrary.anim.AdAnimationEffect;
import com.belretra.traffic.view.custom.adlibrary.bean.AdItem;

import java.util.List;

/**
 * Shows the ads of a list one at a time; with auto play it moves to the next every three
 * seconds while it is on screen. A tap hands the shown ad to the OnAdClickListener.
 */
public class AdBannerView extends FrameLayout {

    public interface OnAdClickListener {
        void onAdClick(View view, AdItem adItem);
    }

    private static final long INTERVAL = 3000;

    private final List<AdItem> items;
    private final ImageView imageView;
    private int current;
    private boolean autoPlay;
    private AdAnimationEffect animationEffect;
    private OnAdClickListener listener;

    /**
     * The runnable always reposts itself, even when the list is empty, so only removeCallbacks in
     * onDetachedFromWindow ends the loop.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!items.isEmpty()) {
                // The index wraps at the end: with 3 ads, index 2 moves to (2 + 1) % 3 = 0.
                show((current + 1) % items.size());
            }
            postDelayed(this, INTERVAL);
        }
    };

    public AdBannerView(Context context, List<AdItem> items) {
        super(context);
        this.items = items;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound check keeps a click from failing when the list has become shorter than
                // the current index.
                if (listener != null && current < AdBannerView.this.items.size()) {
                    listener.onAdClick(v, AdBannerView.this.items.get(current));
                }
            }
        });
    }

    public AdBannerView setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public AdBannerView setAnimationEffect(AdAnimationEffect effect) {
        animationEffect = effect;
        return this;
    }

    public void setOnAdClickListener(OnAdClickListener listener) {
        this.listener = listener;
    }

    private void show(int position) {
        current = position;
        ImageLoader.loadImage(getContext(), imageView, items.get(position).getImageUrl());
        if (animationEffect != null) {
            animationEffect.animateIn(imageView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!items.isEmpty()) {
            // The index is clamped because the list may have shrunk while the view was detached:
            // with current 4 and 2 ads, ad 1 is shown.
            show(Math.min(current, items.size() - 1));
        }
        if (autoPlay) {
            postDelayed(next, INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, the self-posting runnable would keep running after the view leaves the
        // window.
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
