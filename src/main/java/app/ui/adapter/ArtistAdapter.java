/*
 * Shows a list of artists as rows, each with a title and a subtitle of track and album counts, and
 * lets the user act on one artist or on several. A row's popup menu turns that one artist's tracks
 * into play, queue, playlist, share, info or delete actions through SongLists and PlaybackHelper.
 * A long press, or a tap while a selection is active, goes through toggleSelection. That method
 * finds an overlay toolbar, rebuilds its menu and listener, and flips the row in selectedArtists.
 * The row binding, the toolbar actions and the clear methods all share that map. On the artists
 * screen, MainActivity.overlayState records which fragment owns the shared overlay toolbar, and
 * taps consult it before toggling.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;

import app.model.Artist;
import app.model.AlbumSelection;
import app.model.Track;
import app.music.query.SongLists;
import app.playback.PlaybackHelper;
import util.TextHelper;
import callback.StringCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keys are adapter positions into artists at the time of selection. The LinkedHashMap keeps
     * insertion order, so toolbar actions see the artists in the order they were picked.
     * updateArtists does not touch this map.
     */
    public LinkedHashMap<Integer, Artist> selectedArtists = new LinkedHashMap<>();
    public List<Artist> artists;
    public Context context;
    /**
     * Compared with R.id.fragment_artists to choose between MainActivity's shared overlay toolbar
     * and the host activity's own toolbar_overlay.
     */
    public int fragmentId;
    /**
     * Stays null until the first toggleSelection call, which is why clearSelection checks it
     * before hiding.
     */
    public Toolbar toolbar;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once here. It is reapplied to
     * rows that are not selected.
     */
    public int selectableBackground;

    public ArtistAdapter(Context context, int fragmentId, List<Artist> artists) {
        this.context = context;
        this.fragmentId = fragmentId;
        // Copies the list so later changes to the caller's list do not shift positions under the
        // adapter.
        this.artists = new ArrayList<>(artists);
        TypedValue outValue = new TypedValue();
        // resolveRefs is true so that resourceId holds the drawable resource rather than an
        // unresolved attribute reference.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        selectableBackground = outValue.resourceId;
    }

    /**
     * Empties the selection and rebinds every row so each one falls back to selectableBackground.
     * overlayState is left unchanged here.
     */
    public void clearSelection() {
        selectedArtists.clear();
        notifyItemRangeChanged(0, artists.size());
        if (toolbar != null)
            toolbar.setVisibility(View.GONE);
    }

    /**
     * On the artists screen, closing the selection is handed to MainActivity.hideOverlays because
     * the overlay is shared. Other screens clear their own selection.
     */
    public void exitSelection() {
        if (isArtistsScreen()) {
            MainActivity.getInstance().hideOverlays();
        } else {
            clearSelection();
        }
    }

    public boolean isArtistsScreen() {
        return fragmentId == R.id.fragment_artists;
    }

    /**
     * Replaces the backing list with a copy and rebinds everything. Existing selection keys still
     * refer to the old positions.
     */
    public void updateArtists(List<Artist> list) {
        artists = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ArtistViewHolder(LayoutInflater.from(context).inflate(R.layout.item_artist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ArtistViewHolder.
        ArtistViewHolder avh = (ArtistViewHolder) holder;

        Artist artist = artists.get(position);
        if (artist != null) {
            avh.artistTitle.setText(artist.name);

            // Builds the subtitle from trackCount, the tracks label with ", " passed as separator,
            // then albumCount and the albums label. For 12 tracks and 3 albums, 12 and 3 lead
            // their parts.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(artist.trackCount).append(" ");
            TextHelper.appendStringResource(App.instance, R.string.tracks, stringBuilder, ", ");
            stringBuilder.append(artist.albumCount).append(" ").append(App.instance.getString(R.string.albums));

            avh.artistSubtitle.setText(stringBuilder.toString());

            // Mark it selected?
            if (selectedArtists.get(position) != null) {
                // Both branches set a background because recycled holders may still carry the
                // highlight from a previously bound selected row.
                avh.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            } else {
                avh.itemView.setBackgroundResource(selectableBackground);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the artist's id as the item id, or NO_ID for a null entry.
        Artist artist = artists.get(position);
        return artist != null ? artist.id : RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        // Guards against a null list by reporting zero rows.
        return artists != null ? artists.size() : 0;
    }

    /**
     * Flips the selection state of the holder's row. Before that, it picks the toolbar and wires
     * it up again on every call, so its menu and listeners always close over this adapter.
     */
    public void toggleSelection(RecyclerView.ViewHolder holder) {
        if (isArtistsScreen()) {
            toolbar = MainActivity.getInstance().overlayToolbar;
            // Reset the overlay if another screen owns it
            if (MainActivity.getInstance().overlayState != fragmentId) {
                MainActivity.getInstance().hideOverlays();
                // Claiming ownership here lets later plain taps in this fragment toggle rows
                // instead of opening artists.
                MainActivity.getInstance().overlayState = fragmentId;
            }
        } else {
            toolbar = ((Activity) context).findViewById(R.id.toolbar_overlay);
        }

        // Without an overlay toolbar (for example, a host activity lacking toolbar_overlay), the
        // row is not toggled at all.
        if (toolbar == null) {
            return;
        }

        toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSelection();
            }
        });
        // Clearing first stops each toggle from appending a second copy of the multi-select items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_multi_select);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Snapshot taken when the menu item is clicked, so it reflects the selection at
                // that moment, in selection order.
                final List<Artist> selectedArtistList = new ArrayList<>(selectedArtists.values());
                switch (item.getItemId()) {
                    case R.id.share:
                        // Sharing leaves the selection open; the playback, queue and playlist
                        // actions below all call exitSelection afterwards.
                        PlaybackHelper.shareTracks(context, SongLists.artistSongsShuffled(selectedArtistList));
                        break;
                    case R.id.play_shuffled_all: {
                        // The "_all" items use buildArtistQueueRandomFirst, while their plain
                        // shuffled counterparts use buildArtistQueue. Playing passes both tracks
                        // and shuffledTracks, while queue and playlist actions pass only
                        // shuffledTracks.
                        AlbumSelection albumSelection = SongLists.buildArtistQueueRandomFirst(selectedArtistList);
                        PlaybackHelper.playShuffledTracks(albumSelection.tracks, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.play_shuffled: {
                        AlbumSelection albumSelection = SongLists.buildArtistQueue(selectedArtistList);
                        PlaybackHelper.playShuffledTracks(albumSelection.tracks, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.play_next_shuffled_all: {
                        AlbumSelection albumSelection = SongLists.buildArtistQueueRandomFirst(selectedArtistList);
                        PlaybackHelper.addTracksToQueueNext(context, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.play_next_shuffled: {
                        AlbumSelection albumSelection = SongLists.buildArtistQueue(selectedArtistList);
                        PlaybackHelper.addTracksToQueueNext(context, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.play_next: {
                        PlaybackHelper.addTracksToQueueNext(context, SongLists.artistSongsShuffled(selectedArtistList));
                        exitSelection();
                        break;
                    }
                    case R.id.play: {
                        PlaybackHelper.playTracks(SongLists.artistSongsShuffled(selectedArtistList));
                        exitSelection();
                        break;
                    }
                    case R.id.add_to_queue_shuffled_all: {
                        AlbumSelection albumSelection = SongLists.buildArtistQueueRandomFirst(selectedArtistList);
                        PlaybackHelper.addTracksToQueue(context, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.add_to_queue_shuffled: {
                        AlbumSelection albumSelection = SongLists.buildArtistQueue(selectedArtistList);
                        PlaybackHelper.addTracksToQueue(context, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.add_to_queue: {
                        PlaybackHelper.addTracksToQueue(context, SongLists.artistSongsShuffled(selectedArtistList));
                        exitSelection();
                        break;
                    }
                    case R.id.add_to_playlist_shuffled_all: {
                        AlbumSelection albumSelection = SongLists.buildArtistQueueRandomFirst(selectedArtistList);
                        PlaybackHelper.openAddToPlaylist(context, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.add_to_playlist_shuffled: {
                        AlbumSelection albumSelection = SongLists.buildArtistQueue(selectedArtistList);
                        PlaybackHelper.openAddToPlaylist(context, albumSelection.shuffledTracks);
                        exitSelection();
                        break;
                    }
                    case R.id.add_to_playlist: {
                        PlaybackHelper.openAddToPlaylist(context, SongLists.artistSongsShuffled(selectedArtistList));
                        exitSelection();
                        break;
                    }
                    // Acts as a toggle based on count. With 5 rows and 2 selected, every position
                    // 0 to 4 is put into the map and the title count becomes 5. With all 5
                    // selected, the map is cleared and the toolbar hidden.
                    case R.id.select_clear_all: {
                        int itemCount = artists.size();
                        // Select all or deselect all?
                        if (selectedArtists.size() < itemCount) {
                            for (int i = 0; i < itemCount; i++) {
                                selectedArtists.put(i, artists.get(i));
                            }
                            StringBuilder titleBuilder = new StringBuilder();
                            TextHelper.appendStringResource(App.instance, R.string.selected_capital, titleBuilder, ": ");
                            toolbar.setTitle(titleBuilder.append(selectedArtists.size()).toString());
                        } else {
                            selectedArtists.clear();
                            toolbar.setVisibility(View.GONE);
                        }
                        // Rebinds every row so the backgrounds match the new all-or-none state.
                        notifyItemRangeChanged(0, itemCount);
                        break;
                    }
                    case R.id.delete: {
                        // The track list is computed before the dialog opens, and its size is
                        // shown as the count. The confirmation callback then opens the track
                        // deletion dialog and closes the selection. The cast requires the context
                        // to be an AppCompatActivity.
                        final List<Track> artistSongs = SongLists.artistSongsShuffled(selectedArtistList);
                        PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                            @Override
                            public void accept(@NonNull String ignore) {
                                PlaybackHelper.showDeleteTracksDialog((AppCompatActivity) context, artistSongs);
                                exitSelection();
                            }
                        }, artistSongs.size(), App.instance.getString(R.string.selected_artists));
                        break;
                    }
                    default:
                        return false;
                }
                return false;
            }
        });

        // A non-null entry at the row's position means it is selected, so this branch removes it,
        // resets its background and updates the count in the title.
        if (selectedArtists.get(holder.getAdapterPosition()) != null) {
            selectedArtists.remove(holder.getAdapterPosition());
            StringBuilder titleBuilder = new StringBuilder();
            TextHelper.appendStringResource(App.instance, R.string.selected_capital, titleBuilder, ": ");
            toolbar.setTitle(titleBuilder.append(selectedArtists.size()).toString());
            ((ArtistViewHolder) holder).itemView.setBackgroundResource(selectableBackground);
            if (selectedArtists.size() < 1) {
                // Releases overlay ownership with -1 only when the adapter is hosted by the main
                // artists fragment.
                if (fragmentId == R.id.fragment_artists) {
                    MainActivity.getInstance().overlayState = -1;
                }
                toolbar.setVisibility(View.GONE);
            }
        } else {
            // Adding makes the toolbar visible and highlights the row directly rather than waiting
            // for a rebind.
            selectedArtists.put(holder.getAdapterPosition(), artists.get(holder.getAdapterPosition()));
            StringBuilder titleBuilder = new StringBuilder();
            TextHelper.appendStringResource(App.instance, R.string.selected_capital, titleBuilder, ": ");
            toolbar.setTitle(titleBuilder.append(selectedArtists.size()).toString());
            toolbar.setVisibility(View.VISIBLE);
            ((ArtistViewHolder) holder).itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
        }
    }

    /**
     * Each row handles its own clicks and long clicks, and also clicks on its more button. Fixed
     * ids are assigned to both views so that one onClick can tell them apart.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView artistTitle;
        public TextView artistSubtitle;
        public ImageView moreButton;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            artistTitle = itemView.findViewById(R.id.item_artist_text_view_artist);
            artistSubtitle = itemView.findViewById(R.id.item_artist_text_view_artist_subtitle);
            moreButton = itemView.findViewById(R.id.item_artist_image_view_more);
            // Replacing the inflated ids gives onClick stable values to switch on for the row and
            // the button.
            itemView.setId(R.id.view_holder_view);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            moreButton.setId(R.id.view_holder_more);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.view_holder_more:
                    // A new popup is built on each press of the more button and anchored to that
                    // button.
                    PopupMenu popup = new PopupMenu(context, moreButton);
                    MenuInflater popupInflater = popup.getMenuInflater();
                    popupInflater.inflate(R.menu.menu_popup_artist, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read when a menu item is chosen, not when the popup
                            // opened. Rebinding in between therefore acts on the row's current
                            // artist, and an unbound row (-1, the same as NO_POSITION) shows a
                            // toast instead.
                            int adapterPosition = getAdapterPosition();
                            if (adapterPosition == -1) {
                                TextHelper.showToast(App.instance, R.string.no_artist_selected_capital, App.instance, Toast.LENGTH_SHORT);
                                return false;
                            }
                            Artist artist = artists.get(adapterPosition);

                            switch (item.getItemId()) {
                                case R.id.delete: {
                                    // Only one artist's tracks are involved. The dialog is told
                                    // the track count, and confirmation opens the track deletion
                                    // dialog with the same list.
                                    final List<Track> artistSongs = SongLists.songsByArtist(artist.id);
                                    StringCallback deleteCallback = new StringCallback() {
                                        @Override
                                        public void accept(@NonNull String ignore) {
                                            PlaybackHelper.showDeleteTracksDialog((AppCompatActivity) context, artistSongs);
                                        }
                                    };
                                    int songCount = artistSongs.size();
                                    StringBuilder titleBuilder = new StringBuilder();
                                    // The title is the artist label followed by a space and an
                                    // opening quote; withQuotedSuffix adds the name and the
                                    // closing quote.
                                    TextHelper.appendStringResource(App.instance, R.string.artist, titleBuilder, " \"");
                                    PlaybackHelper.showDeleteDialog(context, deleteCallback, songCount, TextHelper.withQuotedSuffix(titleBuilder, artist.name, "\""));
                                    break;
                                }
                                case R.id.share: {
                                    PlaybackHelper.shareTracks(context, SongLists.songsByArtist(artist.id));
                                    break;
                                }
                                case R.id.info:
                                    PlaybackHelper.showArtistInfo(context, artist);
                                    break;
                                case R.id.play_shuffled: {
                                    // Add all artist's tracks to queue and play shuffled
                                    List<Track> artistSongs = SongLists.songsByArtist(artist.id);
                                    // The unshuffled list is passed along with a shuffled copy, as
                                    // the multi-select play actions do with an AlbumSelection.
                                    PlaybackHelper.playShuffledTracks(artistSongs, PlaybackHelper.shuffleList(artistSongs));
                                    break;
                                }
                                case R.id.play: {
                                    // Add all artist's tracks to queue and play
                                    PlaybackHelper.playTracks(SongLists.songsByArtist(artist.id));
                                    break;
                                }
                                case R.id.play_next_shuffled: {
                                    // Add all artist's tracks to next in queue
                                    PlaybackHelper.addTracksToQueueNext(context, PlaybackHelper.shuffleList(SongLists.songsByArtist(artist.id)));
                                    break;
                                }
                                case R.id.play_next: {
                                    PlaybackHelper.addTracksToQueueNext(context, SongLists.songsByArtist(artist.id));
                                    break;
                                }
                                case R.id.add_to_queue_shuffled: {
                                    // Add all artist's tracks to queue
                                    PlaybackHelper.addTracksToQueue(context, PlaybackHelper.shuffleList(SongLists.songsByArtist(artist.id)));
                                    break;
                                }
                                case R.id.add_to_queue: {
                                    // Add all artist's tracks to queue
                                    PlaybackHelper.addTracksToQueue(context, SongLists.songsByArtist(artist.id));
                                    break;
                                }
                                case R.id.add_to_playlist_shuffled: {
                                    // Add all artist's tracks to a playlist
                                    PlaybackHelper.openAddToPlaylist(context, PlaybackHelper.shuffleList(SongLists.songsByArtist(artist.id)));
                                    break;
                                }
                                case R.id.add_to_playlist: {
                                    // Add all artist's tracks to a playlist
                                    PlaybackHelper.openAddToPlaylist(context, SongLists.songsByArtist(artist.id));
                                    break;
                                }
                                default:
                                    break;

                            }
                            return false;
                        }
                    });
                    popup.show();
                    break;
                case R.id.view_holder_view:
                    // A row no longer bound to a position (the list is being updated) has no item.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        break;
                    }
                    // If we are selecting artists, this will select this artist.
                    if (selectedArtists.size() > 0 && (!isArtistsScreen() || fragmentId == MainActivity.getInstance().overlayState)) {
                        toggleSelection(this);
                    } else {
                        // Open the artist's page
                        int pos = getAdapterPosition();
                        Artist artist = artists.get(pos);
                        PlaybackHelper.openArtist(context, artist.id);
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A row no longer bound to a position (the list is being updated) has no item.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            // A long press always starts or extends the selection. Returning true consumes the
            // event so the row's click does not also fire.
            toggleSelection(this);
            return true;
        }
    }
}
