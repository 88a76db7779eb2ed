package app.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.model.Track;

/** The tracks a track list shows, kept across recreation of its screen. */
public class AlbumTracksViewModel extends ViewModel {
    public List<Track> tracks = new ArrayList<>();
}
