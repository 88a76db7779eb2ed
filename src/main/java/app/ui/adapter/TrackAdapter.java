/*
 * A RecyclerView adapter for track rows, shared by several screens that are told apart by
 * screenId. A tap plays tracks in a way that depends on the screen; while rows are selected, a tap
 * toggles selection instead. A long press starts multi-selection, which drives an overlay toolbar
 * offering bulk actions. On the all-tracks and folder-tracks screens that toolbar is
 * MainActivity's shared one, claimed through its overlayState; on other screens it is the host
 * activity's toolbar_overlay. selectedIds maps row positions to track ids in selection order, and
 * binding makes the current track bold and gives selected rows a highlight colour.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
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

import com.bumptech.glide.Glide;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MusicService;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.ArtistActivity;
import com.lorleto.airplayer.activity.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.player.AppSettings;
import callback.StringCallback;
import app.model.Track;
import app.playback.PlaybackHelper;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public Context context;

    public List<Track> tracks;

    /**
     * A fragment layout id, compared with R.id values throughout to choose per-screen behaviour.
     */
    public int screenId;

    public AppSettings settings = AppSettings.getInstance();
    /**
     * Keys are adapter positions and values are track ids. An empty map means no selection is
     * active. Insertion order decides the order of the tracks passed to bulk actions.
     */
    public LinkedHashMap<Integer, Long> selectedIds = new LinkedHashMap<>();
    /**
     * Resource id of the theme's selectableItemBackground, restored on rows that are not selected.
     */
    public int selectableBackground;

    /**
     * Positions currently styled bold, written by applyBoldStyle and clearBoldStyle.
     */
    public SparseBooleanArray boldPositions = new SparseBooleanArray();

    /**
     * Assigned in toggleSelection, so it stays null until the first selection toggle.
     */
    public Toolbar overlayToolbar;

    public TrackAdapter(Context context, int screenId, List<Track> items) {
        this.context = context;
        this.screenId = screenId;
        tracks = new ArrayList<>(items);

        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so resourceId holds the final drawable resource rather than a theme
        // reference.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        selectableBackground = typedValue.resourceId;
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView albumArtView;
        public TextView trackNumberView;
        public TextView titleView;
        public TextView artistView;
        public TextView durationView;
        public ImageView moreButton;

        public TrackViewHolder(View view) {
            super(view);
            albumArtView = view.findViewById(R.id.item_track_image_view_album_art);
            trackNumberView = view.findViewById(R.id.item_track_album_text_view_track_number);
            titleView = view.findViewById(R.id.item_track_text_view_track);
            artistView = view.findViewById(R.id.item_track_text_view_artist);
            durationView = view.findViewById(R.id.item_track_text_view_duration);
            moreButton = view.findViewById(R.id.item_track_image_view_more);

            // Only the album screen shows track numbers, and onBindViewHolder fills their text
            // only for that same screen.
            if (screenId == R.id.fragment_album) {
                trackNumberView.setVisibility(View.VISIBLE);
            }

            // Both clickable views get fixed ids so that onClick can tell a row tap from a
            // more-button tap by checking v.getId().
            view.setId(R.id.view_holder_view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            moreButton.setId(R.id.view_holder_more);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row no longer bound to a position (the list is being updated) has no item.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            switch (v.getId()) {
                case R.id.view_holder_view: {
                    // While a selection exists, a tap toggles the row instead of playing it. On
                    // the two track screens this happens only if the shared overlay currently
                    // belongs to this screen; otherwise the tap falls through and plays.
                    if (selectedIds.size() > 0) {
                        if (!isTrackScreen() || screenId == MainActivity.getInstance().overlayState) {
                            toggleSelection(this);
                            break;
                        }
                    }

                    switch (screenId) {
                        // Queue rows sit at their queue positions, so the tapped adapter position
                        // is played directly.
                        case R.id.fragment_queue: {
                            MusicService.getInstance().cancelTapCallbacks();
                            MusicService.getInstance().pendingPause = false;

                            int selectedPos = getAdapterPosition();

                            PlaybackHelper.playAt(selectedPos);

                            break;
                        }

                        case R.id.fragment_search: {
                            // Emptiness is checked before the track is added, because adding it
                            // makes the queue non-empty. For example, with queueIndex 4 the track
                            // is inserted next and played at index 5; with an empty queue it is
                            // played at 0.
                            boolean useQueuePos = true;
                            if (PlaybackHelper.isQueueEmpty()) {
                                useQueuePos = false;
                            }

                            MusicService.getInstance().cancelTapCallbacks();
                            MusicService.getInstance().pendingPause = false;

                            PlaybackHelper.addTrackToQueueNext(context, tracks.get(getAdapterPosition()));

                            int selectedPos = 0;
                            if (useQueuePos) {
                                selectedPos = settings.queueIndex + 1;
                            }

                            PlaybackHelper.playAt(selectedPos);

                            break;
                        }

                        default: {
                            // Any other screen starts playback of this whole list from the tapped
                            // row.
                            MusicService.getInstance().cancelTapCallbacks();

                            PlaybackHelper.playTracksFrom(tracks, getAdapterPosition());
                            break;
                        }
                    }

                    break;
                }

                case R.id.view_holder_more: {
                    PopupMenu popup = new PopupMenu(context, moreButton);
                    popup.getMenuInflater().inflate(R.menu.menu_popup_track, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read again when the menu item is picked, because the
                            // list may have changed since the popup opened; -1 is
                            // RecyclerView.NO_POSITION.
                            final int pos = getAdapterPosition();
                            if (pos == -1) {
                                Toast.makeText(App.instance, App.instance.getString(R.string.no_track_selected_capital), Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            final Track track = tracks.get(pos);
                            switch (item.getItemId()) {
                                case R.id.play: {
                                    // In the queue, the row's position is played so that the exact
                                    // queue entry is chosen; other screens play the track object
                                    // itself.
                                    if (screenId == R.id.fragment_queue) {
                                        PlaybackHelper.playAt(pos);
                                    } else {
                                        PlaybackHelper.playTrack(track);
                                    }

                                    break;
                                }

                                case R.id.view_artist: {
                                    PlaybackHelper.openArtist(context, track.artistId);
                                    break;
                                }

                                case R.id.view_album: {
                                    PlaybackHelper.openAlbum(context, track.albumId);
                                    break;
                                }

                                case R.id.info: {
                                    PlaybackHelper.showTrackInfo(context, track);
                                    break;
                                }

                                case R.id.play_next: {
                                    PlaybackHelper.addTrackToQueueNext(context, track);
                                    break;
                                }

                                case R.id.add_to_queue: {
                                    PlaybackHelper.addTrackToQueue(context, track);
                                    break;
                                }

                                case R.id.add_to_playlist: {
                                    PlaybackHelper.openAddToPlaylist(context, track);
                                    break;
                                }

                                case R.id.share: {
                                    PlaybackHelper.shareTrack(context, track);
                                    break;
                                }

                                case R.id.delete: {
                                    // A generic confirmation with a count of 1 and the quoted
                                    // title comes first. Only after it is accepted does the
                                    // track-specific delete dialog appear.
                                    PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                                        @Override
                                        public void accept(String s) {
                                            PlaybackHelper.showDeleteTrackDialog((AppCompatActivity) context, track);
                                        }
                                    }, 1, App.instance.getString(R.string.track) + " \"" + track.title + "\"");

                                    break;
                                }
                            }

                            // Returning false for every item, handled or not, leaves the menu's
                            // default handling in place.
                            return false;
                        }
                    });

                    popup.show();

                    break;
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A row no longer bound to a position (the list is being updated) has no item.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            // On the playlist screen the long press is consumed without starting a selection.
            if (screenId == R.id.fragment_playlist) {
                return true;
            }

            // Before this row is selected, the artist screen clears the selection in its albums
            // list, so only one list holds a selection.
            if (screenId == R.id.fragment_artist_tracks) {
                ((ArtistActivity) context).albumsFragment.adapter.clearSelection();
            }

            toggleSelection(this);

            return true;
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View trackView = LayoutInflater.from(context).inflate(R.layout.item_track, parent, false);

        return new TrackViewHolder(trackView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // Get the track
        final Track track = tracks.get(position);

        // A null entry is left unbound, so the recycled view keeps whatever it showed before.
        if (track != null) {
            Glide.with(context).load(track.albumArt).centerCrop().placeholder(R.drawable.icon_album_grey).into(holder.albumArtView);

            if (screenId == R.id.fragment_album) {
                holder.trackNumberView.setText(track.trackNumberText);
            }

            holder.titleView.setText(track.title);
            holder.artistView.setText(track.artist.name);
            holder.durationView.setText(track.durationText);

            // Outside the queue, rows are bolded by track id, so every row holding the current
            // track is bold. In the queue, only the row at queueIndex is bold.
            if (screenId != R.id.fragment_queue) {
                if (track.id == settings.queueTrackId) {
                    applyBoldStyle(holder);
                } else {
                    clearBoldStyle(holder);
                }
            } else {
                if (position == settings.queueIndex) {
                    applyBoldStyle(holder);
                } else {
                    clearBoldStyle(holder);
                }
            }

            // Selectively apply background color
            if (selectedIds.get(position) != null) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            } else {
                // The else branch resets rows that were recycled from a selected position.
                holder.itemView.setBackgroundResource(selectableBackground);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tracks != null ? tracks.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        Track track = tracks.get(position);
        // A null entry reports -1 as its id.
        return track != null ? track.id : -1;
    }

    public void applyBoldStyle(TrackViewHolder holder) {
        holder.titleView.setTypeface(null, Typeface.BOLD);
        holder.artistView.setTypeface(null, Typeface.BOLD);

        // holder.getAdapterPosition() is recorded as the key, so this map stays correct only while
        // it returns the bound position.
        boldPositions.put(holder.getAdapterPosition(), true);
    }

    public void clearBoldStyle(TrackViewHolder holder) {
        holder.titleView.setTypeface(null, Typeface.NORMAL);
        holder.artistView.setTypeface(null, Typeface.NORMAL);

        // This mirrors applyBoldStyle and removes the position key that the same holder recorded
        // there.
        boldPositions.delete(holder.getAdapterPosition());
    }

    public void updateTracks(List<Track> newTracks) {
        // The new list is copied and every row is rebound; selectedIds is left as it is.
        tracks = new ArrayList<>(newTracks);
        notifyDataSetChanged();
    }

    public void refresh() {
        // This rebinds every row without a structural change, so bold and selection styling are
        // recomputed against current settings.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void clearSelection() {
        selectedIds.clear();
        // Rebinding all rows removes the selected colour through onBindViewHolder; the toolbar is
        // hidden only if a toggle has already found it.
        notifyItemRangeChanged(0, tracks.size());

        if (overlayToolbar != null) {
            overlayToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Every call reconfigures the overlay toolbar: its icon, back action and menu. It then flips
     * the holder's position in selectedIds and updates the title count and the row background
     * directly.
     */
    public void toggleSelection(RecyclerView.ViewHolder holder) {
        if (isTrackScreen()) {
            overlayToolbar = MainActivity.getInstance().overlayToolbar;

            // When another screen owns the shared overlay, its overlays are hidden and this screen
            // claims ownership, so the overlayState check in onClick passes afterwards.
            if (MainActivity.getInstance().overlayState != screenId) {
                MainActivity.getInstance().hideOverlays();
                MainActivity.getInstance().overlayState = screenId;
            }
        } else {
            overlayToolbar = ((Activity) context).findViewById(R.id.toolbar_overlay);
        }

        if (overlayToolbar == null) {
            // Without a toolbar, nothing is toggled and selectedIds stays unchanged.
            return;
        }

        overlayToolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
        overlayToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelection();
            }
        });
        // The menu is cleared before it is inflated, because repeated toggles would otherwise add
        // the menu items again.
        overlayToolbar.getMenu().clear();
        overlayToolbar.inflateMenu(R.menu.menu_multi_select_tracks);
        overlayToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Selected tracks are gathered before the switch, in selection order, so every
                // action sees the same snapshot.
                Set<Integer> positions = selectedIds.keySet();

                List<Track> selectedTracks = new ArrayList<>();
                for (Integer i : positions) {
                    selectedTracks.add(tracks.get(i));
                }

                switch (item.getItemId()) {
                    case R.id.select_clear_all: {
                        int totalSize = tracks.size();
                        // This toggles between select-all and clear-all. For example, with 3 of 10
                        // selected, positions 0 to 9 are put, the count becomes 10, and existing
                        // keys keep their order. A second press with all 10 selected clears the
                        // map and hides the toolbar.
                        if (selectedIds.size() < totalSize) {
                            for (int i = 0; i < totalSize; i++) {
                                selectedIds.put(i, tracks.get(i).id);
                            }

                            overlayToolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedIds.size());
                        } else {
                            selectedIds.clear();
                            overlayToolbar.setVisibility(View.GONE);
                        }

                        notifyItemRangeChanged(0, totalSize);
                        // Returning here skips closeSelection, so select-all leaves selection mode
                        // active.
                        return false;
                    }

                    case R.id.play: {
                        PlaybackHelper.playTracks(selectedTracks);
                        break;
                    }

                    case R.id.play_shuffled: {
                        PlaybackHelper.playShuffledTracks(selectedTracks, PlaybackHelper.shuffleList(selectedTracks));
                        break;
                    }

                    case R.id.play_next: {
                        PlaybackHelper.addTracksToQueueNext(context, selectedTracks);
                        break;
                    }

                    case R.id.play_next_shuffled: {
                        PlaybackHelper.addTracksToQueueNext(context, PlaybackHelper.shuffleList(selectedTracks));
                        break;
                    }

                    case R.id.add_to_queue: {
                        PlaybackHelper.addTracksToQueue(context, selectedTracks);
                        break;
                    }

                    case R.id.add_to_queue_shuffled: {
                        PlaybackHelper.addTracksToQueue(context, PlaybackHelper.shuffleList(selectedTracks));
                        break;
                    }

                    case R.id.add_to_playlist: {
                        PlaybackHelper.openAddToPlaylist(context, selectedTracks);
                        break;
                    }

                    case R.id.add_to_playlist_shuffled: {
                        PlaybackHelper.openAddToPlaylist(context, PlaybackHelper.shuffleList(selectedTracks));
                        break;
                    }

                    case R.id.share: {
                        PlaybackHelper.shareTracks(context, selectedTracks);
                        // Sharing leaves the selection in place.
                        return false;
                    }

                    case R.id.delete: {
                        PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                            @Override
                            public void accept(String s) {
                                // The selection is closed only once the first dialog is accepted,
                                // so cancelling keeps the selected rows.
                                PlaybackHelper.showDeleteTracksDialog((AppCompatActivity) context, selectedTracks);

                                closeSelection();
                            }
                        }, selectedTracks.size(), App.instance.getString(R.string.selected_tracks));
                        return false;
                    }

                    default:
                        // Unknown items leave the selection untouched.
                        return false;
                }

                // The play, queue and playlist actions break out of the switch to here, ending
                // selection mode after they run.
                closeSelection();

                return false;
            }
        });
        // The key is the holder's current position, so a second toggle on the same row removes
        // what the first toggle added.
        if (selectedIds.get(holder.getAdapterPosition()) != null) {
            selectedIds.remove(Integer.valueOf(holder.getAdapterPosition()));

            overlayToolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedIds.size());

            holder.itemView.setBackgroundResource(selectableBackground);

            // Once the last row is deselected the toolbar hides; the track screens, which share
            // the overlay, also release the shared overlay state.
            if (selectedIds.size() < 1) {
                if (isTrackScreen()) {
                    MainActivity.getInstance().overlayState = -1;
                }

                overlayToolbar.setVisibility(View.GONE);
            }
        } else {
            // The id stored with the position is the id of the track at that position when it was
            // selected.
            selectedIds.put(holder.getAdapterPosition(), tracks.get(holder.getAdapterPosition()).id);

            overlayToolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedIds.size());

            // Selecting any row makes the toolbar visible, including the first row after a cleared
            // selection.
            overlayToolbar.setVisibility(View.VISIBLE);

            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
        }
    }

    public void closeSelection() {
        // The track screens hand closing to MainActivity.hideOverlays; other screens clear their
        // own selection and toolbar.
        if (isTrackScreen()) {
            MainActivity.getInstance().hideOverlays();
        } else {
            clearSelection();
        }
    }

    public boolean isTrackScreen() {
        // These two screens share MainActivity's overlay toolbar and overlayState; every other
        // screen uses its own activity's toolbar.
        return screenId == R.id.fragment_tracks || screenId == R.id.fragment_folders_tracks;
    }
}
