/*
 * Shows a list of players in a RecyclerView with a case-insensitive name filter. The full list
 * lives in playersFull. Every add, clear or filter call rebuilds the visible list, players, from
 * it through applyFilterInternal and then refreshes the whole adapter. When a non-empty filter
 * matches nobody, the adapter reports one not-found row instead of player rows. The row for id 0
 * gets its own background and text colors, while other rows alternate two backgrounds by position.
 */
package com.norvatia.game.main.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvatia.game.R;

import java.util.ArrayList;
import java.util.List;

public class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and checked in onCreateViewHolder and onBindViewHolder to choose
     * between a player row and the single not-found row.
     */
    private static final int VIEW_TYPE_PLAYER = 0;
    private static final int VIEW_TYPE_EMPTY = 1;

    public static class PlayerData {
        public int id;
        public String name;
        public int score;
        public int ping;

        public PlayerData(int id, String name, int score, int ping) {
            this.id = id;
            this.name = name;
            this.score = score;
            this.ping = ping;
        }
    }

    /**
     * The rows currently displayed; only applyFilterInternal changes it, always by refilling it
     * from playersFull.
     */
    private List<PlayerData> players = new ArrayList<>();
    private List<PlayerData> playersFull = new ArrayList<>();
    /**
     * Kept already trimmed so that add and clear can reapply the same filter; it starts empty, so
     * all players show at first.
     */
    private String currentFilter = "";
    /**
     * Set only when the filter is non-empty and nothing matches. An empty full list with an empty
     * filter gives zero rows, not the not-found row.
     */
    private boolean showNotFound = false;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView id, name, score, ping;
        View dot;

        ViewHolder(View v) {
            super(v);
            id = v.findViewById(R.id.player_id);
            name = v.findViewById(R.id.player_name);
            score = v.findViewById(R.id.player_score);
            ping = v.findViewById(R.id.player_ping);
            dot = v.findViewById(R.id.player_dot);
        }
    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_EMPTY) {
            View view = inflater.inflate(R.layout.item_player_not_found, parent, false);
            return new EmptyViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_player, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // In not-found mode the type comes from showNotFound, so position 0 is never looked up in
        // the empty players list.
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_EMPTY) {
            return;
        }

        // Only the player view type reaches this line, and onCreateViewHolder builds a ViewHolder
        // for that type.
        ViewHolder playerHolder = (ViewHolder) holder;
        PlayerData data = players.get(position);

        playerHolder.id.setText("# " + data.id);
        playerHolder.name.setText(data.name);
        playerHolder.score.setText(String.valueOf(data.score));
        playerHolder.ping.setText(String.valueOf(data.ping));

        // A row counts as local purely because its id is 0; any id 0 entry added through add gets
        // this highlight.
        boolean isLocalPlayer = (data.id == 0);

        if (isLocalPlayer) {
            playerHolder.itemView.setBackgroundResource(R.drawable.tab_row_background_local);
            playerHolder.id.setTextColor(0xFF47E66A);
            playerHolder.name.setTextColor(0xFF47E66A);
            playerHolder.score.setTextColor(0xFF47E66A);
            playerHolder.dot.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                            playerHolder.itemView.getContext(),
                            android.R.color.holo_green_light
                    )
            );
        } else {
            // Stripes follow positions in the filtered list, so positions 0 and 2 use
            // tab_row_background and 1 and 3 use the alt drawable, even after filtering removes
            // rows in between.
            playerHolder.itemView.setBackgroundResource(
                    position % 2 == 0
                            ? R.drawable.tab_row_background
                            : R.drawable.tab_row_background_alt
            );
            playerHolder.id.setTextColor(0xFFDFE9F2);
            playerHolder.name.setTextColor(0xFFF3F9FF);
            playerHolder.score.setTextColor(0xFFE6F2FF);
            playerHolder.dot.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                            playerHolder.itemView.getContext(),
                            android.R.color.white
                    )
            );
        }

        // Set after both branches because the ping color is the same for every player row.
        playerHolder.ping.setTextColor(0xFF3EDAFF);
    }

    @Override
    public int getItemCount() {
        // The not-found state always counts as exactly one row, whatever the size of players.
        return showNotFound ? 1 : players.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showNotFound ? VIEW_TYPE_EMPTY : VIEW_TYPE_PLAYER;
    }

    public void clear() {
        playersFull.clear();
        // Reapplying the kept filter also empties the visible list; with a non-empty filter this
        // switches to the not-found row.
        applyFilterInternal(currentFilter);
    }

    public void add(int id, String name, int score, int ping) {
        PlayerData p = new PlayerData(id, name, score, ping);
        playersFull.add(p);
        // Every single add rebuilds the whole visible list and refreshes every row. No duplicate
        // check is made on id.
        applyFilterInternal(currentFilter);
    }

    public void filter(String text) {
        // A null filter is treated as empty, and surrounding spaces are dropped, so " ab " filters
        // by "ab".
        currentFilter = (text == null) ? "" : text.trim();
        applyFilterInternal(currentFilter);
    }

    private void applyFilterInternal(String text) {
        players.clear();
        showNotFound = false;

        if (text.isEmpty()) {
            players.addAll(playersFull);
        } else {
            // Both sides are lowercased with the default locale, so "ab" matches a name such as
            // "xAByz". Null names never match a non-empty filter but do show when the filter is
            // empty.
            text = text.toLowerCase();
            for (PlayerData item : playersFull) {
                if (item.name != null &&
                        item.name.toLowerCase().contains(text)) {
                    players.add(item);
                }
            }

            if (players.isEmpty()) {
                showNotFound = true;
            }
        }

        // The adapter gives no item-level change events, only this full refresh.
        notifyDataSetChanged();
    }
}
