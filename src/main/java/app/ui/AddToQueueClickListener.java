/*
 * Restores a playlist entry at its former position when clicked: it inserts the stored item back
 * into the adapter, saves the new order to the playlist and refreshes the summary.
 */
package app.ui;

import android.view.View;

import app.list.ListItem;

import java.util.ArrayList;

public final class AddToQueueClickListener implements View.OnClickListener {

    public final PlaylistDetailFragment owner;
    public final int position;
    public final ListItem item;

    public AddToQueueClickListener(PlaylistDetailFragment owner, int position, ListItem item) {
        this.owner = owner;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        PlaylistDetailFragment owner = this.owner;
        int position = this.position;
        ListItem item = this.item;

        // The selection is cleared before the item is put back.
        owner.touchAdapter.clearSelection();
        ArrayList list = new ArrayList<>(owner.adapter.items);
        // position must lie between 0 and the current list size, or add throws; a copy is built so
        // the adapter receives a new list object.
        list.add(position, item);
        owner.adapter.items = list;
        owner.adapter.notifyItemInserted(position);
        owner.persistOrder(owner.playlist);
        owner.updateSummary(true);
    }

}
