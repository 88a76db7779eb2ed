package app.playback;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.lorleto.airplayer.App;

import app.library.TaskRunner;
import app.model.Artist;
import app.model.Playlist;
import app.model.Track;
import app.ui.ArtistsFragment;
import app.ui.PlaylistsFragment;
import app.ui.TracksFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What first, second and third hold depends on kind. As an Observer (kinds 1 to 3) first is the
 * list fragment, second its empty-list label and third its progress bar: kind 1 shows the
 * artists, kind 2 the playlists and kind 3 the tracks. As the result callback of a playlist save
 * (kind 0) first is the Context, second the Playlist and third the tracks removed from it.
 */
public final class ListObserver implements Observer<Object>, TaskRunner.ResultCallback<Object> {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ListObserver(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onResult(Object result) {
        Context context = (Context) this.first;
        Playlist playlist = (Playlist) this.second;
        List<Track> removedTracks = (List<Track>) this.third;
        // A saved file is announced like any other playlist change; a failed save shows the
        // playlist error.
        if (Boolean.TRUE.equals(result)) {
            MediaActions.notifyAndroidAuto(App.instance.playlists.getValue(), true);
            MediaActions.showSnackbar(context, MediaActions.removedFromPlaylistMessage(playlist, removedTracks)).show();
        } else {
            MediaActions.showPlaylistError(context);
        }
    }

    @Override
    public void onChanged(Object value) {
        TextView emptyText = (TextView) this.second;
        ProgressBar progress = (ProgressBar) this.third;
        switch (kind) {
            case 1: {
                ArtistsFragment fragment = (ArtistsFragment) this.first;
                LinkedHashMap<Long, Artist> map = (LinkedHashMap<Long, Artist>) value;
                fragment.listAdapter.submitList(new ArrayList<>(map.values()));
                MediaActions.showEmptyState(fragment.listAdapter.getItemCount(), emptyText, progress);
                break;
            }
            case 2: {
                PlaylistsFragment fragment = (PlaylistsFragment) this.first;
                LinkedHashMap<String, Playlist> map = (LinkedHashMap<String, Playlist>) value;
                fragment.adapter.submitList(new ArrayList<>(map.values()));
                MediaActions.showEmptyState(fragment.adapter.getItemCount(), emptyText, progress);
                break;
            }
            default: {
                TracksFragment fragment = (TracksFragment) this.first;
                LinkedHashMap<Long, Track> map = (LinkedHashMap<Long, Track>) value;
                fragment.adapter.submitList(new ArrayList<>(map.values()));
                MediaActions.showEmptyState(fragment.adapter.getItemCount(), emptyText, progress);
                break;
            }
        }
    }
}
