package com.belretra.traffic.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports when its page has been scrolled to the end.
 */
public class ObservableWebView extends WebView {

    private OnScrollEndListener onScrollEndListener;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollEndListener(OnScrollEndListener listener) {
        onScrollEndListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The page's height in view pixels, less what lies above and inside the view.
        float below = getContentHeight() * getScale() - (getHeight() + getScrollY());
        if (below < 1 && onScrollEndListener != null) {
            onScrollEndListener.onScrollEnd();
        }
    }

    public interface OnScrollEndListener {
        void onScrollEnd();
    }
}
