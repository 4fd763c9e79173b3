/*
 * Shows each string of a shared list as a one-line text row, looking the pattern's display name up
 * through the host. The list is the one PlaylistFragment owns, so moves and removals made here
 * change its entries directly. Each change is announced to the RecyclerView and then written to
 * storage through saveEntries, so the file follows the list.
 */
package com.brilarix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the playlist entries "patternId:repetitions" as "name × repetitions". Moves and swipes
 * change the entries in place and store them.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(android.R.id.text1);
        }
    }

    private final ArrayList<String> entries;
    private final PlaylistFragment.PlaylistHost host;
    private final PlaylistFragment playlist;

    ItemAdapter(ArrayList<String> entries, PlaylistFragment.PlaylistHost host, PlaylistFragment playlist) {
        this.entries = entries;
        this.host = host;
        this.playlist = playlist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The part before ":" is parsed as the pattern id and the part after is shown unchanged:
        // "3:4" becomes the name of pattern 3 followed by " × 4". An entry without ":" makes
        // tokens[1] throw.
        String[] tokens = entries.get(position).split(":");
        holder.text.setText(host.getPatternName(Integer.parseInt(tokens[0])) + " × " + tokens[1]);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    void onItemMove(int fromPosition, int toPosition) {
        // The list is changed before the notify call, so the rows rebound after the move already
        // read the new order.
        Collections.swap(entries, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        playlist.saveEntries();
    }

    void onItemDismiss(int position) {
        // Removing by index shifts later entries down by one, which notifyItemRemoved reports to
        // the RecyclerView in the same step.
        entries.remove(position);
        notifyItemRemoved(position);
        playlist.saveEntries();
    }
}
