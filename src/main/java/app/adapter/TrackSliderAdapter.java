/*
 * Binds tracks, assigned directly through tracks, to rows showing the title and artist name, with
 * holders built around the listener passed in. It extends RecyclerView.Adapter directly, so it has
 * no context, selection or layout manager of its own; a null list shows no rows.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holder.TitleArtistViewHolder;

import com.lorleto.airplayer.R;

import java.util.List;

import listener.ItemListener;
import app.model.Track;

public final class TrackSliderAdapter extends RecyclerView.Adapter {
    public final ItemListener callback;

    public List<Track> tracks;

    public TrackSliderAdapter(ItemListener callback) {
        this.callback = callback;
    }

    @Override
    public final int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TitleArtistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_slider, parent, false), callback);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        TitleArtistViewHolder holder = (TitleArtistViewHolder) rawHolder;
        Track track = tracks.get(position);

        holder.title.setText((String) track.title);
        // track.artist must be non-null, since its name is read on every bind.
        holder.artist.setText((String) track.artist.name);
    }
}
