package com.brilarix;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards drag and swipe events to the adapter using each holder's f() value; it keeps no state
 * beyond the adapter.
 */
public class ItemMoveCallback extends androidx.recyclerview.widget.f.f_2 {

    private final ItemAdapter adapter;

    public ItemMoveCallback(ItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean b() {
        return true;
    }

    @Override
    public boolean c() {
        return true;
    }

    // an item was dragged onto another position
    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.b0 viewHolder, RecyclerView.b0 target) {
        // Returns true whatever the adapter does with the move.
        adapter.onItemMove(viewHolder.f(), target.f());
        return true;
    }

    // an item was swiped away
    @Override
    public void b(RecyclerView.b0 viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.f());
    }

    @Override
    public int c(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        return androidx.recyclerview.widget.f.f_2.d(3, 48);
    }
}
