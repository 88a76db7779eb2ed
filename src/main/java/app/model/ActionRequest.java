package app.model;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Collection;
import java.util.List;

import app.list.ListItem;
import listener.ItemListener;

/**
 * What a context menu acts on: the list, the chosen positions and the screen it was opened from,
 * plus the items sorted by kind (filled by MediaActions.showContextMenu).
 */
public class ActionRequest {

    public Context context;
    public View anchorView;
    /** The screen that opened the menu (hosts the playlist picker of the backup action). */
    public Fragment fragment;
    public ItemListener listener;
    public List<? extends ListItem> items;
    public Collection<Integer> positions;
    /** Opened for the selection: the listener is told to clear it after the action. */
    public boolean fromSelection;
    public int sourceType;
    public Playlist playlist;
    public List<Track> playlistTracks;
    public List<Track> tracks;
    public List<Album> albums;
    public List<Artist> artists;
    public List<String> genres;
    public List<Folder> folders;
    public List<Playlist> playlists;
}
