/*
 * The fragment reads the entries from the song's file into one list when its view is created. It
 * hands that same list to an ItemAdapter, whose drag and swipe handling (ItemMoveCallback through
 * an ItemTouchHelper) edits the list in place. The whole list is written back after every change.
 * New entries come from two dialogs in turn, one to pick a pattern and one to pick a repetition
 * count. getEntryCount and getEntry give other code read access to the list.
 */
package com.brilarix;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilarix.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The song's playlist: entries "patternId:repetitions" in playing order, id 0 being one bar of
 * silence. They are kept one a line in the song's "p" file.
 */
public class PlaylistFragment extends Fragment {

    /**
     * Host activity of the playlist.
     */
    public interface PlaylistHost {
        String getStoragePath();
        String getPatternName(int id);
        CharSequence[] getPatternNames();
        Integer[] getPatternIds();
    }

    /**
     * This list is never replaced, only cleared and refilled, so the adapter's reference to it
     * stays valid across reloads.
     */
    private final ArrayList<String> entries = new ArrayList<String>();
    private ItemAdapter adapter;
    private PlaylistHost host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // host is null until this runs, so loadEntries and saveEntries can only be used after the
        // view has been created once.
        host = (PlaylistHost) getActivity();
        // Loading happens before the adapter is made, so the first layout already shows the file's
        // entries.
        loadEntries();
        View view = inflater.inflate(R.layout.instruments_playlist, container, false);
        RecyclerView list = view.findViewById(R.id.instruments_playlist_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ItemAdapter(entries, host, this);
        list.setAdapter(adapter);
        new ItemTouchHelper(new ItemMoveCallback(adapter)).attachToRecyclerView(list);
        view.findViewById(R.id.instruments_playlist_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        return view;
    }

    void loadEntries() {
        // Clearing first makes a reload replace the entries rather than append to them. No notify
        // call is made here, so a reload while the list is on screen needs refreshEntries
        // afterwards.
        entries.clear();
        File file = new File(host.getStoragePath() + "p");
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    // Empty lines are dropped; an empty entry has no ":" and could not be bound by
                    // the adapter.
                    if (line.length() != 0) {
                        entries.add(line);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void saveEntries() {
        // The stream truncates the file, so every save rewrites the whole list, one entry per line
        // ending in "\n".
        try (FileOutputStream outputStream = new FileOutputStream(host.getStoragePath() + "p")) {
            for (String entry : entries) {
                outputStream.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void refreshEntries() {
        // This rebinds every row; the adapter must exist, so it only works after onCreateView.
        adapter.notifyDataSetChanged();
    }

    int getEntryCount() {
        return entries.size();
    }

    String getEntry(int index) {
        return entries.get(index);
    }

    /**
     * Offers the one bar of silence and the song's patterns, then asks for the repetitions.
     */
    private void showAddDialog() {
        final Integer[] patternIds = host.getPatternIds();
        CharSequence[] patternNames = host.getPatternNames();
        // Dialog index 0 is the bar of silence (id 0) and index k is patternNames[k - 1]. This
        // assumes getPatternNames and getPatternIds have the same length and order.
        final CharSequence[] items = new CharSequence[patternNames.length + 1];
        items[0] = host.getPatternName(0);
        System.arraycopy(patternNames, 0, items, 1, patternNames.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.instruments_add_entry);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping the third item (which = 2) selects patternIds[1]; tapping the first item
                // gives id 0.
                final int patternId = (which == 0) ? 0 : patternIds[which - 1];
                final NumberPicker picker = new NumberPicker(getActivity());
                // The picker limits repetitions to between 1 and 99, so every entry added here has
                // a count in that range.
                picker.setMinValue(1);
                picker.setMaxValue(99);
                AlertDialog.Builder repeatBuilder = new AlertDialog.Builder(getActivity());
                repeatBuilder.setTitle(items[which] + ": " + getString(R.string.instruments_repetitions));
                repeatBuilder.setView(picker);
                repeatBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is written as "id:count", for example "5:3", the form
                        // ItemAdapter splits. It is saved before the rows are refreshed.
                        entries.add(patternId + ":" + picker.getValue());
                        saveEntries();
                        refreshEntries();
                    }
                });
                repeatBuilder.setNegativeButton(R.string.cancel, null);
                repeatBuilder.show();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
