/*
 * Binds a list of tracks, assigned directly through tracks, to rows that show only album artwork,
 * and only when showArtwork is true. It takes no listener or context, and a null list shows no
 * rows.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.playback.MediaActions;
import app.ui.holder.ThumbnailViewHolder;

import com.lorleto.airplayer.R;

import java.util.List;

import app.model.Track;

public final class FullTrackSliderAdapter extends RecyclerView.Adapter {
    public List<Track> tracks;

    public final boolean showArtwork;

    public FullTrackSliderAdapter(boolean showArtwork) {
        this.showArtwork = showArtwork;
    }

    @Override
    public final int getItemCount() {
        return tracks == null ? 0 : tracks.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbnailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_slider_full, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        ThumbnailViewHolder holder = (ThumbnailViewHolder) rawHolder;
        Track track = tracks.get(position);

        // showArtwork is final, so an adapter built with false never loads artwork into any row,
        // and rows keep whatever the inflated layout shows.
        if (showArtwork) {
            // Passes the track's album and a large audio-track drawable resource.
            MediaActions.loadArtworkDefault(holder.thumbnail, track.album, null, R.drawable.bg_ic_audiotrack_black_900_large, true, false);
        }
    }
}
