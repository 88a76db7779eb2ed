package app.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.model.Playlist;
import app.model.Track;

/**
 * Keeps a playlist screen's lists across recreation: the playlist's tracks (null until loaded),
 * the playlists shown, and the tracks waiting to be added to a playlist.
 */
public class PlaylistViewModel extends ViewModel {
    public List<Track> tracks;
    public List<Playlist> playlists = new ArrayList<>();
    public List<Track> selectedTracks;
}
