package app.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.model.Artist;

/** The artists an artist list shows, kept across recreation of its screen. */
public class ArtistsViewModel extends ViewModel {
    public List<Artist> artists = new ArrayList<>();
}
