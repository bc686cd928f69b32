/*
 * Fills a grid with games, one item_list_game cell each with the game's name and an image loaded
 * from the game's image URL. Cells are recycled through convertView: a GameViewHolder is built
 * once per inflated cell and kept in its tag, so later binds only find it again and reset text and
 * image. The list is held by reference and is not changed here.
 */
package com.belretra.traffic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belretra.traffic.bean.Game;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ImageLoader;

import java.util.List;

/**
 * The adapter of game panel options grid view:
 * to display the game image and name for each game panel option
 *
 */

public class GameAdapter extends BaseAdapter {

    private Context context;
    private List<Game> games;
    private LayoutInflater inflater;

    public GameAdapter(Context context, List<Game> games) {
        this.context = context;
        this.games = games;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero cells, so getView is not called while the list is null.
        return games == null ? 0 : games.size();
    }

    @Override
    public Object getItem(int position) {
        // Same null guard as getCount; any other position is passed to the list as is.
        return games == null ? null : games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever items move in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GameViewHolder viewHolder;
        // A new cell gets a holder stored in its tag; a recycled one reuses that holder instead of
        // searching the view tree again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_game, parent, false);
            viewHolder = new GameViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GameViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(games.get(position).getGame_name());
        // The same default game icon is passed for both fallback arguments of the loader.
        ImageLoader.loadImageResized(context, viewHolder.icon, games.get(position).getGame_img(), R.drawable.def_game_icon, R.drawable.def_game_icon);

        return convertView;
    }

    private class GameViewHolder {

        private ImageView icon;
        private TextView nameView;

        public GameViewHolder(View itemView) {
            icon = (ImageView) itemView.findViewById(R.id.iv_item_game_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_item_game_name);
        }

    }

}
