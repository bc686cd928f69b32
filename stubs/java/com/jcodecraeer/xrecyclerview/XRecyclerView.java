/*
 * Stand-in for XRecyclerView, a pull-to-refresh list widget that no registry serves: a small
 * working replacement. It is a RecyclerView that wraps the app's adapter between a refresh header
 * (adapter position 0, so the app's adapters subtract 1 from getAdapterPosition()) and a
 * load-more footer. Pulling the header down past its height and letting go refreshes; a scroll
 * that comes to rest at the end of the list loads more. Both are reported through
 * LoadingListener, and the app ends them with refreshComplete() and loadMoreComplete().
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_HEADER = -10001;
    private static final int TYPE_FOOTER = -10002;
    /** The header follows the finger at a third of its distance. */
    private static final int DRAG_RATE = 3;

    private final Indicator header;
    private final Indicator footer;
    private LoadingListener loadingListener;
    private boolean refreshing;
    private boolean loadingMore;
    private float lastY;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        header = new Indicator(context, "下拉刷新");
        footer = new Indicator(context, "正在加载...");
    }

    /** The real widget draws one of several spinners; this one has a single style. */
    public void setRefreshProgressStyle(int style) {
    }

    public void setLoadingMoreProgressStyle(int style) {
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(new WrapAdapter(adapter));
    }

    /** Shows the header as refreshing and reports onRefresh, as a pull does. */
    public void refresh() {
        if (loadingListener == null) {
            return;
        }
        refreshing = true;
        header.show("正在刷新...");
        loadingListener.onRefresh();
    }

    public void refreshComplete() {
        refreshing = false;
        header.hide();
    }

    public void loadMoreComplete() {
        loadingMore = false;
        footer.hide();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // At the top while the header is in the list with nothing above it.
                if (!refreshing && loadingListener != null && header.getParent() != null && header.getTop() >= 0) {
                    header.pull(dy / DRAG_RATE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Decided before the list settles, so that a pull is not also taken for load-more.
                if (!refreshing && header.height() > 0) {
                    if (header.height() >= header.fullHeight()) {
                        refresh();
                    } else {
                        header.hide();
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && loadingListener != null && !refreshing && !loadingMore && atEnd()) {
            loadingMore = true;
            footer.show("正在加载...");
            loadingListener.onLoadMore();
        }
    }

    /** The app's last item shows in full. */
    private boolean atEnd() {
        ViewHolder last = findViewHolderForAdapterPosition(getAdapter().getItemCount() - 2);
        return last != null && last.itemView.getBottom() <= getHeight() - getPaddingBottom();
    }

    /** The header or the footer: a spinner and a line of text, 0 high while hidden. */
    private static class Indicator extends LinearLayout {

        private final TextView text;

        Indicator(Context context, String label) {
            super(context);
            setGravity(Gravity.CENTER);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
            text = new TextView(context);
            text.setText(label);
            addView(text);
        }

        int fullHeight() {
            return (int) (60 * getResources().getDisplayMetrics().density);
        }

        int height() {
            return getLayoutParams().height;
        }

        void pull(float delta) {
            setHeight((int) Math.max(0, height() + delta));
            text.setText(height() >= fullHeight() ? "释放立即刷新" : "下拉刷新");
        }

        void show(String label) {
            text.setText(label);
            setHeight(fullHeight());
        }

        void hide() {
            setHeight(0);
        }

        private void setHeight(int height) {
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /** The app's adapter between the header (position 0) and the footer (the last position). */
    private class WrapAdapter extends Adapter<ViewHolder> {

        private final Adapter<ViewHolder> adapter;

        @SuppressWarnings("unchecked")
        WrapAdapter(Adapter adapter) {
            this.adapter = adapter;
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start + 1, count);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start + 1, count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start + 1, count);
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return adapter.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
                return new ViewHolder(viewType == TYPE_HEADER ? header : footer) {
                };
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type != TYPE_HEADER && type != TYPE_FOOTER) {
                adapter.onBindViewHolder(holder, position - 1);
            }
        }
    }
}
