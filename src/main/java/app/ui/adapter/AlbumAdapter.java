/*
 * Shows a list of albums as rows with cover art, title and artist name. A tap opens an album, and
 * the row's more button opens a popup of actions for that one album. A long tap starts a
 * multi-selection, which is kept in selectedItems and drawn as a coloured overlay on each row.
 * While the selection is active, an overlay toolbar shows how many albums are selected and offers
 * actions on all of them. On the main albums tab that toolbar is shared through MainActivity, and
 * overlayState records which tab owns it; other screens use their own activity's toolbar_overlay.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import app.model.Album;
import app.model.AlbumSelection;
import app.model.Track;
import app.music.query.SongLists;
import app.playback.PlaybackHelper;
import callback.StringCallback;

import com.bumptech.glide.Glide;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.ArtistActivity;
import com.lorleto.airplayer.activity.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Adapter for album items with a multi-selection mode driven by an overlay toolbar.
 */
public class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * Besides inflating views and loading art, this is cast to ArtistActivity (artist albums tab),
     * to Activity (toolbar lookup off the albums tab) and to AppCompatActivity (delete callbacks),
     * so on those paths it must be such an activity.
     */
    public Context context;
    /**
     * Fragment id of the screen using this adapter. It is compared with R.id.fragment_albums and
     * R.id.fragment_artist_albums to pick behaviour, and written into MainActivity.overlayState to
     * mark the owner of the shared overlay.
     */
    public int tabId;
    /**
     * The adapter's own copy of the albums; every adapter position indexes into it, and
     * updateAlbums replaces it wholesale.
     */
    public List<Album> albums;
    /**
     * Selected albums keyed by adapter position. A LinkedHashMap keeps insertion order, so the
     * toolbar actions receive albums in the order they were selected; re-putting an existing key
     * does not add a duplicate.
     */
    public LinkedHashMap<Integer, Album> selectedItems = new LinkedHashMap<>();
    /**
     * Drawable resource of the theme's selectableItemBackground, resolved once here and used to
     * restore rows that are not selected.
     */
    public int selectableBackground;
    /**
     * Null until the first toggleSelection call, which is why clearSelection checks it before
     * hiding.
     */
    public Toolbar toolbar;

    public AlbumAdapter(Context context, int tabId, List<Album> list) {
        this.context = context;
        this.tabId = tabId;
        // Copied so that later changes to the caller's list cannot shift positions under the
        // adapter without a notify call.
        albums = new ArrayList<>(list);
        TypedValue typedValue = new TypedValue();
        // The resolveRefs argument is true so resourceId holds a drawable that can be passed to
        // setBackgroundResource.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        selectableBackground = typedValue.resourceId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(v);
    }

    /**
     * Listens for its own row's taps and long taps and for its more button, telling them apart by
     * the view ids set in the constructor.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView albumArt;
        public TextView albumTitle;
        public TextView artistName;
        public ImageView moreButton;
        public View overlay;

        public AlbumViewHolder(View v) {
            super(v);
            overlay = v.findViewById(R.id.item_album_overlay);
            albumArt = (ImageView) v.findViewById(R.id.item_album_image_view_album_art);
            albumTitle = (TextView) v.findViewById(R.id.item_album_text_view_album);
            artistName = (TextView) v.findViewById(R.id.item_album_text_view_artist);
            moreButton = (ImageView) v.findViewById(R.id.item_album_image_view_more);

            // These fixed ids replace the layout ids so that the switch in onClick can tell a row
            // tap from a more-button tap.
            v.setId(R.id.view_holder_view);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            moreButton.setId(R.id.view_holder_more);
            moreButton.setOnClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // A row no longer bound to a position (the list is being updated) has no album.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            // On the artist screen, the tracks list's selection is cleared first, so only one of
            // the artist's two lists has a selection at a time.
            if (tabId == R.id.fragment_artist_albums) {
                ((ArtistActivity) context).tracksFragment.adapter.clearSelection();
            }
            toggleSelection(this);
            // Returning true consumes the long tap, so no ordinary click follows it.
            return true;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.view_holder_view:
                    // A row no longer bound to a position (the list is being updated) has no album.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // While something is selected, a tap toggles the row instead of opening it. On
                    // the main albums tab this happens only if this tab owns the overlay; for
                    // example, if overlayState holds another tab's id, the tap falls through and
                    // opens the album.
                    if (selectedItems.size() > 0) {
                        if (!isAlbumsTab() || tabId == MainActivity.getInstance().overlayState) {
                            toggleSelection(this);
                            return;
                        }
                    }
                    PlaybackHelper.openAlbum(context, albums.get(getAdapterPosition()).id);
                    break;

                case R.id.view_holder_more:
                    // The popup is anchored to the more button. A new one is built and inflated on
                    // each tap.
                    PopupMenu popup = new PopupMenu(context, moreButton);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_popup_album, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read when an item is picked, not when the menu
                            // opened, because the list may have changed in between; -1 is
                            // RecyclerView.NO_POSITION.
                            int adapterPosition = getAdapterPosition();
                            if (adapterPosition == -1) {
                                Toast.makeText(App.instance, App.instance.getString(R.string.no_album_selected_capital), Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            Album album = albums.get(adapterPosition);
                            List<Track> tracks;
                            // Each action loads the album's tracks by id. The shuffled variants
                            // pass them through PlaybackHelper.shuffleList before handing them on.
                            switch (item.getItemId()) {
                                case R.id.add_to_playlist:
                                    tracks = SongLists.songsByAlbum(album.id);
                                    PlaybackHelper.openAddToPlaylist(context, tracks);
                                    break;

                                case R.id.add_to_playlist_shuffled:
                                    tracks = PlaybackHelper.shuffleList(SongLists.songsOfAlbum(album.id));
                                    PlaybackHelper.openAddToPlaylist(context, tracks);
                                    break;

                                case R.id.info:
                                    PlaybackHelper.showAlbumInfo(context, album);
                                    break;

                                case R.id.add_to_queue:
                                    tracks = SongLists.songsByAlbum(album.id);
                                    PlaybackHelper.addTracksToQueue(context, tracks);
                                    break;

                                case R.id.add_to_queue_shuffled:
                                    tracks = PlaybackHelper.shuffleList(SongLists.songsOfAlbum(album.id));
                                    PlaybackHelper.addTracksToQueue(context, tracks);
                                    break;

                                case R.id.play:
                                    tracks = SongLists.songsByAlbum(album.id);
                                    PlaybackHelper.playTracks(tracks);
                                    break;

                                case R.id.play_next:
                                    tracks = SongLists.songsByAlbum(album.id);
                                    PlaybackHelper.addTracksToQueueNext(context, tracks);
                                    break;

                                case R.id.play_next_shuffled:
                                    tracks = PlaybackHelper.shuffleList(SongLists.songsOfAlbum(album.id));
                                    PlaybackHelper.addTracksToQueueNext(context, tracks);
                                    break;

                                case R.id.play_shuffled:
                                    tracks = SongLists.songsOfAlbum(album.id);
                                    // Both the tracks in order and a shuffled copy are passed.
                                    PlaybackHelper.playShuffledTracks(tracks, PlaybackHelper.shuffleList(tracks));
                                    break;

                                case R.id.delete: {
                                    // Final so that the confirmation callback can reach it. Its
                                    // size is the count shown in the first dialog, and the
                                    // callback opens the track-deletion dialog with the same list.
                                    final List<Track> albumTracks = SongLists.songsOfAlbum(album.id);
                                    PlaybackHelper.showDeleteDialog(
                                            context,
                                            new StringCallback() {
                                                @Override
                                                public void accept(String s) {
                                                    // The context must be an AppCompatActivity for
                                                    // this cast to work.
                                                    PlaybackHelper.showDeleteTracksDialog((AppCompatActivity) context, albumTracks);
                                                }
                                            },
                                            albumTracks.size(),
                                            App.instance.getString(R.string.album) + " \"" + album.title + "\""
                                    );
                                    break;
                                }

                                case R.id.share:
                                    tracks = SongLists.songsOfAlbum(album.id);
                                    PlaybackHelper.shareTracks(context, tracks);
                                    break;

                                default:
                                    break;
                            }

                            // Returns false for every item, including after it has been handled.
                            return false;
                        }
                    });
                    popup.show();
                    break;
            }
        }
    }

    /**
     * @param holder the view holder whose selection state is toggled
     *               and whose background is changed accordingly
     */
    public void toggleSelection(final RecyclerView.ViewHolder holder) {
        // On the albums tab the shared overlay toolbar is taken. If another tab owned it,
        // hideOverlays runs before overlayState is set to this tab, so that tab's selection UI is
        // closed first.
        if (isAlbumsTab()) {
            toolbar = MainActivity.getInstance().overlayToolbar;
            if (MainActivity.getInstance().overlayState != tabId) {
                MainActivity.getInstance().hideOverlays();
                MainActivity.getInstance().overlayState = tabId;
            }
        } else {
            // Off the albums tab, the toolbar is looked up in the hosting activity. If it is
            // missing, toolbar becomes null and the whole method does nothing, including the
            // toggle itself.
            toolbar = ((Activity) context).findViewById(R.id.toolbar_overlay);
        }

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitSelection();
                }
            });
            // The menu is cleared before inflating because this runs on every toggle; without it
            // the items would repeat.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_multi_select);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A snapshot of the selection in the order it was made, built fresh for each
                    // menu action.
                    List<Album> selectedAlbums = new ArrayList<>(selectedItems.values());
                    switch (item.getItemId()) {
                        case R.id.add_to_playlist:
                            PlaybackHelper.openAddToPlaylist(context, SongLists.albumSongsSorted(selectedAlbums));
                            break;

                        case R.id.add_to_playlist_shuffled:
                            // buildAlbumQueue returns an AlbumSelection with both tracks and
                            // shuffledTracks; the _all variants use buildAlbumQueueRandomFirst
                            // instead.
                            PlaybackHelper.openAddToPlaylist(context, SongLists.buildAlbumQueue(selectedAlbums).shuffledTracks);
                            break;

                        case R.id.add_to_playlist_shuffled_all:
                            PlaybackHelper.openAddToPlaylist(context, SongLists.buildAlbumQueueRandomFirst(selectedAlbums).shuffledTracks);
                            break;

                        // The play actions exit the selection and return here; the queue and
                        // playlist actions break out of the switch and reach the exitSelection
                        // call after it.
                        case R.id.play:
                            PlaybackHelper.playTracks(SongLists.albumSongsSorted(selectedAlbums));
                            exitSelection();
                            return false;

                        case R.id.play_shuffled:
                            AlbumSelection selection = SongLists.buildAlbumQueue(selectedAlbums);
                            PlaybackHelper.playShuffledTracks(selection.tracks, selection.shuffledTracks);
                            exitSelection();
                            return false;

                        case R.id.play_shuffled_all:
                            selection = SongLists.buildAlbumQueueRandomFirst(selectedAlbums);
                            PlaybackHelper.playShuffledTracks(selection.tracks, selection.shuffledTracks);
                            exitSelection();
                            return false;

                        case R.id.add_to_queue:
                            PlaybackHelper.addTracksToQueue(context, SongLists.albumSongsSorted(selectedAlbums));
                            break;

                        case R.id.add_to_queue_shuffled:
                            PlaybackHelper.addTracksToQueue(context, SongLists.buildAlbumQueue(selectedAlbums).shuffledTracks);
                            break;

                        case R.id.add_to_queue_shuffled_all:
                            PlaybackHelper.addTracksToQueue(context, SongLists.buildAlbumQueueRandomFirst(selectedAlbums).shuffledTracks);
                            break;

                        case R.id.play_next:
                            PlaybackHelper.addTracksToQueueNext(context, SongLists.albumSongsSorted(selectedAlbums));
                            break;

                        case R.id.play_next_shuffled:
                            PlaybackHelper.addTracksToQueueNext(context, SongLists.buildAlbumQueue(selectedAlbums).shuffledTracks);
                            break;

                        case R.id.play_next_shuffled_all:
                            PlaybackHelper.addTracksToQueueNext(context, SongLists.buildAlbumQueueRandomFirst(selectedAlbums).shuffledTracks);
                            break;

                        case R.id.delete:
                            // Only the dialog callback calls exitSelection, so the selection stays
                            // in place until deletion is confirmed.
                            final List<Track> tracks = SongLists.albumSongsSorted(selectedAlbums);
                            PlaybackHelper.showDeleteDialog(
                                    context,
                                    new StringCallback() {
                                        @Override
                                        public void accept(String s) {
                                            PlaybackHelper.showDeleteTracksDialog((AppCompatActivity) context, tracks);
                                            exitSelection();
                                        }
                                    },
                                    tracks.size(),
                                    App.instance.getString(R.string.selected_albums)
                            );
                            return false;

                        case R.id.share:
                            PlaybackHelper.shareTracks(context, SongLists.albumSongsSorted(selectedAlbums));
                            // Sharing returns without exitSelection, so the selection stays active
                            // afterwards.
                            return false;

                        case R.id.select_clear_all:
                            // If fewer albums than the total are selected, every position is put
                            // into the map; existing keys are overwritten, so the count becomes
                            // exactly the total. Otherwise everything is cleared. Example: with 3
                            // of 10 selected, the title shows 10; pressing again with 10 of 10
                            // selected clears the map and hides the toolbar.
                            int count = albums.size();
                            if (selectedItems.size() < count) {
                                for (int i = 0; i < count; i++) {
                                    selectedItems.put(i, albums.get(i));
                                }
                                toolbar.setTitle(new StringBuilder()
                                        .append(App.instance.getString(R.string.selected_capital))
                                        .append(": ")
                                        .append(selectedItems.size())
                                        .toString()
                                );
                            } else {
                                selectedItems.clear();
                                toolbar.setVisibility(View.GONE);
                            }
                            // Rebinding every row lets onBindViewHolder repaint each overlay from
                            // selectedItems.
                            notifyItemRangeChanged(0, count);
                            return false;

                        default:
                            return false;
                    }
                    // Shared exit for the actions that broke out of the switch above.
                    exitSelection();
                    return false;
                }
            });
            // The holder's current adapter position is the key, so the toggle matches how
            // onBindViewHolder reads the map.
            if (selectedItems.get(holder.getAdapterPosition()) != null) {
                // if item is already selected then deselect it
                selectedItems.remove(holder.getAdapterPosition());
                toolbar.setTitle(new StringBuilder()
                        .append(App.instance.getString(R.string.selected_capital))
                        .append(": ")
                        .append(selectedItems.size())
                        .toString()
                );
                ((AlbumAdapter.AlbumViewHolder) holder).overlay.setBackgroundResource(selectableBackground);
                // The owner mark is reset to -1 only for the main albums tab; this adapter's other
                // screens leave it as it is.
                if (selectedItems.size() < 1) {
                    if (tabId == R.id.fragment_albums) {
                        MainActivity.getInstance().overlayState = -1;
                    }
                    // Hidden once the last selected album is removed.
                    toolbar.setVisibility(View.GONE);
                }
            } else {
                // add the item to the selected items
                selectedItems.put(holder.getAdapterPosition(), albums.get(holder.getAdapterPosition()));
                // The title shows the selected count after the add, for example 1 on the first
                // long tap.
                toolbar.setTitle(new StringBuilder()
                        .append(App.instance.getString(R.string.selected_capital))
                        .append(": ")
                        .append(selectedItems.size())
                        .toString()
                );
                // Made visible on every add, which also brings it back after select_clear_all or
                // clearSelection hid it.
                toolbar.setVisibility(View.VISIBLE);
                ((AlbumAdapter.AlbumViewHolder) holder).overlay.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            }

        }
    }

    /**
     * Empties the selection and repaints all rows. It does not change MainActivity.overlayState.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyItemRangeChanged(0, albums.size());
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void exitSelection() {
        // The albums tab leaves ending the selection to MainActivity.hideOverlays; other screens
        // clear their own selection and toolbar.
        if (isAlbumsTab()) {
            MainActivity.getInstance().hideOverlays();
        } else {
            clearSelection();
        }
    }

    public boolean isAlbumsTab() {
        return tabId == R.id.fragment_albums;
    }

    /**
     * Takes a fresh copy of the list and rebinds every row.
     */
    public void updateAlbums(List<Album> list) {
        albums = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates AlbumViewHolder instances, so this cast holds.
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        Album album = albums.get(position);
        if (album != null) {
            // Loads the album art, with the grey album icon as the placeholder.
            Glide.with(context)
                    .load(album.artUri)
                    .centerCrop()
                    .placeholder(R.drawable.icon_album_grey)
                    .into(albumViewHolder.albumArt);

            albumViewHolder.albumTitle.setText(album.title);
            albumViewHolder.artistName.setText(album.artist.name);

            // Both branches set the overlay, so a recycled row never keeps the highlight of the
            // row it showed before.
            if (selectedItems.get(position) != null) {
                // change the background color of selected item
                albumViewHolder.overlay.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            } else {
                // set the background color to default
                albumViewHolder.overlay.setBackgroundResource(selectableBackground);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reports 0 when there is no list.
        return albums != null ? albums.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        Album album = albums.get(position);
        // A null entry reports -1 instead of an album id.
        return album != null ? album.id : -1L;
    }
}
