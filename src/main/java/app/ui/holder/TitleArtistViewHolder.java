/*
 * Row holder with title and artist text that reports taps, by adapter position, to onItemClick; it
 * has no long-click, touch or more-button handling.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class TitleArtistViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    public final TextView title;
    public final TextView artist;

    public final ItemListener listener;

    public TitleArtistViewHolder(View view, ItemListener listener) {
        super(view);

        this.listener = listener;

        title = view.findViewById(R.id.textViewTitle);
        // Selecting a TextView is what lets it scroll as a marquee when its layout sets marquee
        // ellipsizing; the same is done for artist below.
        title.setSelected(true);

        artist = view.findViewById(R.id.textViewArtist);
        artist.setSelected(true);

        view.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // As in the other holders, a row with no position (negative) drops the click.
        if (listener == null || getAdapterPosition() < 0)
            return;

        listener.onItemClick(getAdapterPosition());
    }
}
