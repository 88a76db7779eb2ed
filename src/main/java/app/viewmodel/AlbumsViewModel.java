package app.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.model.Album;

/** The albums an album grid shows, kept across recreation of its screen. */
public class AlbumsViewModel extends ViewModel {
    public List<Album> albums = new ArrayList<>();
}
