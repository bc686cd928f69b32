/*
 * Lists game categories, each row showing a title, an icon and a nested grid of that category's
 * games built with GameAdapter. Rows are recycled through a CategoryViewHolder kept in the view
 * tag, and every bind gives the row's grid a fresh GameAdapter and click listener for the current
 * category. A tap on a game goes to the single OnGameClickListener set with setListener, carrying
 * both the category row and the game's index, so the caller can find the game in its own data.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretra.traffic.bean.GameCategory;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.custom.WrapHeightGridView;

import java.util.List;

/**
 * The adapter of game category option list view:
 * to display the image, category title and grid view of games for each category option
 *
 */

public class GameCategoryAdapter extends BaseAdapter {

    private Context context;
    private List<GameCategory> categories;
    private LayoutInflater inflater;
    /**
     * May stay null; it is read at tap time, so a listener set after rows are bound still receives
     * taps.
     */
    private OnGameClickListener listener;

    public GameCategoryAdapter(Context context, List<GameCategory> categories) {
        this.context = context;
        this.categories = categories;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnGameClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView never reads a null list.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories == null ? null : categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_game_category, parent, false);
            viewHolder = new CategoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        viewHolder.titleView.setText(categories.get(position).getCategory_name());
        // The icon depends only on row parity, not on category data: rows 0 and 2 show
        // ic_game_classical, row 1 shows ic_game_fire.
        if (position % 2 == 0) {
            viewHolder.iconView.setImageResource(R.drawable.ic_game_classical);
        } else {
            viewHolder.iconView.setImageResource(R.drawable.ic_game_fire);
        }

        // When gameList is null, the grid is emptied, so a recycled row shows no games of the
        // previous category.
        if (categories.get(position).getGameList() != null) {
            // A new GameAdapter per bind, because a recycled row's grid may still hold the
            // previous category's adapter.
            final GameAdapter gameAdapter = new GameAdapter(context, categories.get(position).getGameList());
            viewHolder.gridView.setAdapter(gameAdapter);
            viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int gamePosition, long id) {
                    // position is the outer category row captured at bind time. gamePosition is the
                    // game's index within that category's list.
                    if (listener != null)
                        listener.onGameClick(position, gamePosition);

                }
            });
        } else {
            viewHolder.gridView.setAdapter(null);
        }

        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter instance.
     */
    static class CategoryViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private WrapHeightGridView gridView;

        public CategoryViewHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.tv_item_game_list_title);
            iconView = (ImageView) itemView.findViewById(R.id.iv_item_game_list_icon);
            gridView = (WrapHeightGridView) itemView.findViewById(R.id.whgv_game_grid);
        }
    }

    /**
     * categoryPosition indexes the categories list; gamePosition indexes that category's game
     * list.
     */
    public interface OnGameClickListener {
        void onGameClick(int categoryPosition, int gamePosition);
    }

}
