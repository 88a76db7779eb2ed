/*
 * Shows playlists in a RecyclerView and works in one of two modes, chosen by whether the track
 * list passed in is empty. With tracks waiting, tapping a row appends them to that playlist and
 * closes the host activity. Otherwise a tap opens the playlist, the more button opens a popup of
 * actions for that one playlist, and a long press starts multi-select. Selection is kept in
 * selectedPlaylists, keyed by adapter position, and is shown both in row backgrounds at bind time
 * and in an overlay toolbar whose title shows the count and whose menu acts on every selected
 * playlist. On the playlists screen that toolbar and the overlayState value belong to MainActivity
 * and are shared with other screens, so toggleSelection claims the overlay before selecting and
 * exitSelectionMode hands closing back to MainActivity; elsewhere the toolbar is found in the host
 * activity.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;
import com.lorleto.airplayer.activity.PlaylistActivity;

import app.player.AppSettings;
import callback.StringCallback;
import app.model.AlbumSelection;
import app.model.Playlist;
import app.model.Track;
import app.music.query.SongLists;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * Identifies the screen hosting this adapter; it is compared with R.id.fragment_playlists and
     * with MainActivity's overlayState to decide who owns the overlay toolbar.
     */
    public int sourceId;
    /**
     * Shared settings instance; its pendingTracks and tracks lists steer the add-to-playlist path
     * in onClick and block long presses.
     */
    public AppSettings playerSession = AppSettings.getInstance();

    public List<Playlist> playlists;
    public List<Track> tracks;
    /**
     * Key is the adapter position at the time of selection, value the playlist there. Insertion
     * order is kept, so toolbar actions see playlists in the order they were first selected.
     */
    public LinkedHashMap<Integer, Playlist> selectedPlaylists = new LinkedHashMap<>();
    /**
     * Resource id of the theme's selectableItemBackground, resolved once in the constructor and
     * used to restore the default look of rows that are not selected.
     */
    public int selectableBackground;
    /**
     * Null until the first toggleSelection call sets it, which is why clearSelection checks for
     * null before hiding it.
     */
    public Toolbar toolbar;

    /**
     * True only when the adapter sits on the playlists fragment, the one screen whose selection
     * toolbar is MainActivity's shared overlay.
     */
    public boolean isPlaylistsScreen() {
        return sourceId == R.id.fragment_playlists;
    }

    public PlaylistAdapter(Context context, int sourceId, List<Playlist> playlists, List<Track> tracks) {
        this.context = context;
        this.sourceId = sourceId;
        // Both lists are copied, so onClick's tracks.clear() and any later change to the caller's
        // lists stay separate from each other.
        this.playlists = new ArrayList<>(playlists);
        this.tracks = new ArrayList<>(tracks);

        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, the attribute resolves to a drawable resource id that can
        // be passed to setBackgroundResource.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        selectableBackground = typedValue.resourceId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false);
        return new PlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistHolder playlistHolder = (PlaylistHolder) holder;
        Playlist playlistItem = playlists.get(position);

        // A null entry leaves the row's views as they were when last bound.
        if (playlistItem != null) {
            playlistHolder.titleView.setText(playlistItem.title);
            // The subtitle is the track count followed by the localized word for tracks.
            playlistHolder.subtitleView.setText(playlistItem.trackCount + " " + App.instance.getString(R.string.tracks));

            // The background is set in both branches because rows are recycled; without the else
            // branch a reused row would keep the selected colour of whatever item it showed
            // before.
            if (selectedPlaylists.get(position) != null) {
                playlistHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            } else {
                playlistHolder.itemView.setBackgroundResource(selectableBackground);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return playlists != null ? playlists.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        Playlist playlist = playlists.get(position);
        // Returns the playlist's own id, or -1 for a null entry.
        return playlist != null ? playlist.id : -1;
    }

    /**
     * One row. The row itself and its more button share this holder as their click listener and
     * are told apart by the view ids set in the constructor.
     */
    public class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView moreButton;

        public PlaylistHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.item_playlist_text_view_playlist);
            subtitleView = (TextView) view.findViewById(R.id.item_playlist_text_view_playlist_subtitle);
            moreButton = (ImageView) view.findViewById(R.id.item_playlist_image_view_more);

            // The layout's ids are replaced with view_holder_view and view_holder_more so the
            // switch in onClick can dispatch on them.
            view.setId(R.id.view_holder_view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            moreButton.setId(R.id.view_holder_more);
            moreButton.setOnClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // A row no longer bound to a position (the list is being updated) has no item.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            // While tracks are pending, rows act as targets for adding them, so the long press is
            // not consumed and selection mode is not entered.
            if (playerSession.pendingTracks.size() > 0) return false;
            toggleSelection(this);
            return true;
        }

        @Override
        public void onClick(View view) {
            // A row no longer bound to a position (the list is being updated) has no item.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (view.getId()) {
                case R.id.view_holder_view:
                    // A non-empty tracks list means this adapter was opened to choose where the
                    // pending tracks go.
                    if (tracks.size() > 0) {
                        // Picking a target playlist for pending tracks
                        if (tracks.size() + playlists.get(getAdapterPosition()).trackCount >= 30000) {
                            // The check uses >=, so a result of exactly 30000 is refused too; for
                            // example 500 pending tracks into a playlist of 29600 gives 30100 and
                            // only the toast is shown.
                            Toast.makeText(App.instance, App.instance.getString(R.string.max_playlist_size_is) + " 30000", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ArrayList<Track> playlistTracks = new ArrayList<>(playerSession.tracks);
                        // Ids of every track the session knows, used as a set for quick lookup in
                        // the filter below.
                        LongSparseArray<Boolean> playlistTrackIDs = new LongSparseArray<>();
                        for (Track trackItem : playlistTracks) {
                            playlistTrackIDs.put(trackItem.id, true);
                        }

                        ArrayList<Track> existingTracks = new ArrayList<>(tracks);
                        ArrayList<Track> filteredTracks = new ArrayList<>();

                        // Only tracks that are still known are added
                        for (Track trackItem : existingTracks) {
                            if (playlistTrackIDs.get(trackItem.id) != null) {
                                filteredTracks.add(trackItem);
                            }
                        }

                        PlaybackHelper.appendTracksToPlaylist(context, playlists.get(getAdapterPosition()), filteredTracks);
                        // Once appended, the pending list and this adapter's copy are emptied
                        // before the host activity, which context must be, is finished.
                        playerSession.pendingTracks.clear();
                        tracks.clear();
                        ((Activity) context).finish();
                    } else {
                        // With a selection already active, a tap toggles the row instead of
                        // opening it; on the playlists screen this happens only while
                        // MainActivity's overlay belongs to this source, otherwise the tap falls
                        // through and opens the playlist.
                        if (selectedPlaylists.size() > 0) {
                            if (!isPlaylistsScreen() || sourceId == MainActivity.getInstance().overlayState) {
                                toggleSelection(this);
                                break;
                            }
                        }

                        Playlist playlistItem = playlists.get(getAdapterPosition());
                        // Opens the playlist screen, passing the id and title as extras.
                        Intent intent = new Intent(context, PlaylistActivity.class);
                        intent.putExtra("KEY_PLAYLIST_ID", playlistItem.id);
                        intent.putExtra("KEY_PLAYLIST_TITLE", playlistItem.title);
                        context.startActivity(intent);
                    }
                    break;
                case R.id.view_holder_more:
                    // The popup is anchored to this row's more button.
                    PopupMenu popupMenu = new PopupMenu(context, moreButton);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_popup_playlist, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Position is read again when an item is picked, since the list may
                            // have changed while the popup was open; -1 is
                            // RecyclerView.NO_POSITION.
                            int position = getAdapterPosition();
                            if (position == -1) {
                                Toast.makeText(App.instance, App.instance.getString(R.string.no_playlist_selected_capital), Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            final Playlist playlist = playlists.get(position);

                            switch (item.getItemId()) {
                                case R.id.play:
                                    // Every action wraps the single playlist in a list so the same
                                    // SongLists.songsForPlaylists call serves here and in
                                    // multi-select.
                                    PlaybackHelper.playTracks(SongLists.songsForPlaylists(Arrays.asList(playlist)));
                                    break;
                                case R.id.play_shuffled:
                                    List<Track> tracks = SongLists.songsForPlaylists(Arrays.asList(playlist));
                                    // The shuffle is built from the same list, and both the
                                    // original and shuffled orders are passed on.
                                    PlaybackHelper.playShuffledTracks(tracks, PlaybackHelper.shuffleList(tracks));
                                    break;
                                case R.id.play_next:
                                    PlaybackHelper.addTracksToQueueNext(context, SongLists.songsForPlaylists(Arrays.asList(playlist)));
                                    break;
                                case R.id.play_next_shuffled:
                                    PlaybackHelper.addTracksToQueueNext(context, PlaybackHelper.shuffleList(SongLists.songsForPlaylists(Arrays.asList(playlist))));
                                    break;
                                case R.id.add_to_queue:
                                    PlaybackHelper.addTracksToQueue(context, SongLists.songsForPlaylists(Arrays.asList(playlist)));
                                    break;
                                case R.id.add_to_queue_shuffled:
                                    PlaybackHelper.addTracksToQueue(context, PlaybackHelper.shuffleList(SongLists.songsForPlaylists(Arrays.asList(playlist))));
                                    break;
                                case R.id.share:
                                    PlaybackHelper.shareTracks(context, SongLists.songsForPlaylists(Arrays.asList(playlist)));
                                    break;
                                case R.id.add_to_playlist:
                                    PlaybackHelper.openAddToPlaylist(context, SongLists.songsForPlaylists(Arrays.asList(playlist)));
                                    break;
                                case R.id.add_to_playlist_shuffled:
                                    PlaybackHelper.openAddToPlaylist(context, PlaybackHelper.shuffleList(SongLists.songsForPlaylists(Arrays.asList(playlist))));
                                    break;
                                case R.id.rename:
                                    // The rename dialog needs context to be an AppCompatActivity;
                                    // the cast fails otherwise.
                                    PlaybackHelper.showRenamePlaylistDialog((AppCompatActivity) context, playlist);
                                    break;
                                case R.id.clear_playlist:
                                    PlaybackHelper.showClearPlaylistDialog(context, playlist, null);
                                    break;
                                case R.id.delete:
                                    // Built once so the dialog text, in lower-case form via
                                    // decapitalize, and the confirmation toast name the playlist
                                    // the same way.
                                    String title = App.instance.getString(R.string.playlist_capital) + " \"" + playlist.title + "\"";
                                    PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                                        @Override
                                        public void accept(String param) {
                                            // Deletion runs only from the dialog's callback, after
                                            // the user confirms; the count passed to the dialog is
                                            // 1.
                                            PlaybackHelper.deletePlaylist(context, playlist);
                                            Toast.makeText(App.instance, title + " " + App.instance.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                                        }
                                    }, 1, PlaybackHelper.decapitalize(title));
                            }

                            return false;
                        }
                    });
                    popupMenu.show();
                    break;
            }
        }
    }

    /**
     * On the playlists screen closing is left to MainActivity's hideOverlays; elsewhere this
     * adapter clears its own selection.
     */
    public void exitSelectionMode() {
        if (isPlaylistsScreen()) {
            MainActivity.getInstance().hideOverlays();
        } else clearSelection();
    }

    public void clearSelection() {
        selectedPlaylists.clear();
        // Rebinds every row so onBindViewHolder resets their backgrounds to the unselected look.
        notifyItemRangeChanged(0, playlists.size());
        if (toolbar != null) toolbar.setVisibility(View.GONE);
    }

    /**
     * Sets up the toolbar's navigation and menu on every call, replacing earlier handlers, then
     * flips the selection of the holder's position. If no toolbar is found, nothing changes.
     */
    public void toggleSelection(final RecyclerView.ViewHolder view) {
        if (isPlaylistsScreen()) {
            // On the playlists screen, if another source holds the overlay it is hidden first and
            // then claimed by writing this sourceId into overlayState.
            toolbar = MainActivity.getInstance().overlayToolbar;

            if (MainActivity.getInstance().overlayState != sourceId) {
                MainActivity.getInstance().hideOverlays();
                MainActivity.getInstance().overlayState = sourceId;
            }
        } else {
            // Outside the playlists screen the toolbar comes from the host activity, which context
            // must be.
            toolbar = ((Activity) context).findViewById(R.id.toolbar_overlay);
        }

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    exitSelectionMode();
                }
            });

            // The menu is cleared first because inflateMenu adds items, so repeated toggles would
            // otherwise stack duplicate entries.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_multi_select_playlists);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Snapshot taken per click, in selection order; the dialog callbacks below act
                    // on this snapshot even if the selection later changes.
                    final List<Playlist> selectedItems = new ArrayList<>(selectedPlaylists.values());

                    switch (item.getItemId()) {
                        case R.id.play:
                            PlaybackHelper.playTracks(SongLists.songsForPlaylists(selectedItems));
                            exitSelectionMode();
                            break;
                        case R.id.play_shuffled:
                            // The plain and the _all shuffled variants differ only in which
                            // SongLists builder makes the AlbumSelection; each holds both the
                            // original and the shuffled track order.
                            AlbumSelection shuffledResults = SongLists.buildPlaylistQueue(selectedItems);
                            PlaybackHelper.playShuffledTracks(shuffledResults.tracks, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.play_shuffled_all:
                            shuffledResults = SongLists.buildPlaylistQueueRandomFirst(selectedItems);
                            PlaybackHelper.playShuffledTracks(shuffledResults.tracks, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.play_next:
                            PlaybackHelper.addTracksToQueueNext(context, SongLists.songsForPlaylists(selectedItems));
                            exitSelectionMode();
                            break;
                        case R.id.play_next_shuffled_all:
                            shuffledResults = SongLists.buildPlaylistQueueRandomFirst(selectedItems);
                            PlaybackHelper.addTracksToQueueNext(context, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.play_next_shuffled:
                            shuffledResults = SongLists.buildPlaylistQueue(selectedItems);
                            PlaybackHelper.addTracksToQueueNext(context, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.add_to_queue:
                            PlaybackHelper.addTracksToQueue(context, SongLists.songsForPlaylists(selectedItems));
                            exitSelectionMode();
                            break;
                        case R.id.add_to_queue_shuffled_all:
                            shuffledResults = SongLists.buildPlaylistQueueRandomFirst(selectedItems);
                            PlaybackHelper.addTracksToQueue(context, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.add_to_queue_shuffled:
                            shuffledResults = SongLists.buildPlaylistQueue(selectedItems);
                            PlaybackHelper.addTracksToQueue(context, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.share:
                            // Share is the one action that leaves selection mode active.
                            PlaybackHelper.shareTracks(context, SongLists.songsForPlaylists(selectedItems));
                            break;
                        case R.id.add_to_playlist:
                            PlaybackHelper.openAddToPlaylist(context, SongLists.songsForPlaylists(selectedItems));
                            exitSelectionMode();
                            break;
                        case R.id.add_to_playlist_shuffled_all:
                            shuffledResults = SongLists.buildPlaylistQueueRandomFirst(selectedItems);
                            PlaybackHelper.openAddToPlaylist(context, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.add_to_playlist_shuffled:
                            shuffledResults = SongLists.buildPlaylistQueue(selectedItems);
                            PlaybackHelper.openAddToPlaylist(context, shuffledResults.shuffledTracks);
                            exitSelectionMode();
                            break;
                        case R.id.clear_playlists:
                            // Selection mode ends only when the clear dialog calls back.
                            PlaybackHelper.showClearPlaylistsDialog(context, selectedItems, new StringCallback() {
                                @Override
                                public void accept(String param) {
                                    exitSelectionMode();
                                }
                            });
                            break;
                        case R.id.select_clear_all:
                            final int count = playlists.size();

                            // With 5 playlists and 2 selected, every position is put in and the
                            // title reads 5; with all 5 already selected, the selection is emptied
                            // and the toolbar hidden.
                            if (selectedPlaylists.size() < count) {
                                for (int i = 0; i < count; ++i) {
                                    selectedPlaylists.put(i, playlists.get(i));
                                }

                                toolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedPlaylists.size());
                            } else {
                                selectedPlaylists.clear();
                                toolbar.setVisibility(View.GONE);
                            }

                            // Rebinds all rows so their backgrounds follow the new selection.
                            notifyItemRangeChanged(0, count);
                            break;
                        case R.id.delete:
                            // The dialog is given the current count and label; on confirm the
                            // snapshot is deleted, a toast reports the count, and selection mode
                            // ends.
                            PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                                @Override
                                public void accept(String param) {
                                    PlaybackHelper.deletePlaylists(context, selectedItems);
                                    Toast.makeText(App.instance, selectedPlaylists.size() + " " + PlaybackHelper.pluralize(selectedPlaylists.size(), App.instance.getString(R.string.playlist), App.instance.getString(R.string.playlists)) + " " + App.instance.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                                    exitSelectionMode();
                                }
                            }, selectedPlaylists.size(), App.instance.getString(R.string.selected_playlists));
                    }

                    return false;
                }
            });

            // The holder's background is changed directly rather than by notifying the adapter, so
            // only this row is redrawn.
            if (selectedPlaylists.get(view.getAdapterPosition()) != null) {
                selectedPlaylists.remove(view.getAdapterPosition());
                toolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedPlaylists.size());
                ((PlaylistHolder) view).itemView.setBackgroundResource(selectableBackground);

                // Hides the toolbar when the last item is deselected. Only the playlists screen also
                // gives up the shared overlay state here.
                if (selectedPlaylists.size() < 1) {
                    if (sourceId == R.id.fragment_playlists) {
                        MainActivity.getInstance().overlayState = -1;
                    }

                    toolbar.setVisibility(View.GONE);
                }
            } else {
                // Selecting stores the playlist under its position, updates the count in the title
                // and makes sure the toolbar is shown.
                selectedPlaylists.put(view.getAdapterPosition(), playlists.get(view.getAdapterPosition()));
                toolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedPlaylists.size());
                toolbar.setVisibility(View.VISIBLE);
                ((PlaylistHolder) view).itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            }
        }
    }
}
