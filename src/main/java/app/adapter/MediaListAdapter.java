/*
 * Binds a mixed list of media rows. Each item's getType value from 1 to 6 picks a track, album,
 * artist, playlist, folder or header holder and layout, and the adapter also tracks which track
 * row is playing. Full binds fill every field. Partial rebinds use payload 1 to redraw a track's
 * playing highlight and equalizer icon, and payload 2 to redraw only the selection marker.
 * setPlayingState and setPlayingPosition update the shared playing fields, then
 * refreshVisibleRange notifies the nearby rows that must change, with playingIds remembering which
 * rows were last drawn as playing. submitList swaps in a new list through a DiffUtil diff.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.playback.MediaActions;
import app.playback.MultiTaskAdapter;
import app.playback.UiConstants;
import app.ui.BaseListFragment;
import app.ui.PlaylistsFragment;
import app.ui.holder.DragViewHolder;
import app.ui.holder.SelectableViewHolder;
import app.ui.holder.SizeViewHolder;
import app.ui.holder.ThumbnailTitleViewHolder;
import app.ui.holder.TitleSizeViewHolder;
import app.ui.holder.TitleSubtitleViewHolder;
import app.ui.holder.TitleThumbnailViewHolder;

import com.lorleto.airplayer.R;

import androidx.core.content.ContextCompat;

import app.diff.ListItemDiffCallback;

import listener.ItemListener;
import app.list.ListItem;

import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.model.Header;
import app.model.Playlist;
import app.model.Track;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class MediaListAdapter extends SelectableAdapter {
    /**
     * These are static and reassigned by each constructor, so all instances share the drawables
     * from the latest one; bindTrackState compares a row's icon to them by reference.
     */
    public static Drawable equalizerOnDrawable;
    public static Drawable equalizerOffDrawable;

    /**
     * Its target is where the payload 1 rebind reads its items from.
     */
    public MultiTaskAdapter touchHelper;
    public final boolean dragEnabled;

    /**
     * Read from a BaseListFragment at construction and left 0 otherwise; 17, 19 and 20 choose
     * track layouts, and 20 also sets isQueue.
     */
    public int listType;
    public List<? extends ListItem> items;
    public boolean isQueue;
    /**
     * -1 means no track; setPlayingPosition sets it from the current track.
     */
    public long playingId = -1;
    public int playingPosition = -1;
    public boolean playing;

    /**
     * Ids of the track rows last bound as playing. bindTrackState adds and removes entries, and
     * refreshVisibleRange uses a copy to find rows whose highlight must be cleared.
     */
    public final HashSet<Long> playingIds = new HashSet<>();

    public final List<Track> getSelectedTracks() {
        List<ListItem> items;

        if (getItemCount() > 0) {
            items = new ArrayList<>(this.items);
        } else {
            items = new ArrayList<>();
        }

        List<Track> selectedTracks = new ArrayList<>();

        for (ListItem item : items) {
            if (item.getType() == 1) {
                selectedTracks.add((Track) item);
            }
        }

        return selectedTracks;
    }

    public MediaListAdapter(Fragment fragment, ItemListener callback, boolean dragEnabled) {
        super(fragment, callback);

        touchHelper = new MultiTaskAdapter(this, 1);
        this.dragEnabled = dragEnabled;
        equalizerOnDrawable = ContextCompat.getDrawable(context, R.drawable.ic_equalizer);
        equalizerOffDrawable = ContextCompat.getDrawable(context, R.drawable.ic_equalizer_off);

        if (fragment instanceof BaseListFragment) {
            listType = ((BaseListFragment) fragment).getType();
            isQueue = listType == 20;
        }
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * For example, a track and an album that both have id 42 get 42*8+1 = 337 and 42*8+2 = 338.
     */
    @Override
    public final long getItemId(int position) {
        // The kind (1 to 6) in the low three bits: a track, an album and an artist may share a media store id.
        return hasStableIds() ? items.get(position).getId() * 8 + getItemViewType(position) : super.getItemId(position);
    }

    @Override
    public final int getItemViewType(int position) {
        // The item's type is used directly as the view type, so it also picks the holder class in
        // onCreateViewHolder and the low bits in getItemId.
        return items.get(position).getType();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type outside 1 to 6, and that null is what gets returned.
        SelectableViewHolder holder = null;

        switch (viewType) {
            case 1:
                int layout;

                // Track rows pick their layout from listType: 19 and 20 get the drag layout, 17 a
                // text layout whose label onBindViewHolder fills with the track number instead of
                // artwork, and any other value the image layout.
                switch (listType) {
                    case 19:
                    case 20:
                        layout = R.layout.item_track_img_drag;
                        break;
                    case 17:
                        layout = R.layout.item_track_txt_more;
                        break;
                    default:
                        layout = R.layout.item_track_img_more;
                }

                holder = new DragViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), callback, dragEnabled);
                break;
            case 2:
                holder = new TitleSubtitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false), callback, dragEnabled);
                break;
            case 3:
                holder = new ThumbnailTitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false), callback, dragEnabled);
                break;
            case 4:
                holder = new TitleThumbnailViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false), callback, dragEnabled);
                break;
            case 5:
                holder = new SizeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false), callback, dragEnabled);
                break;
            case 6:
                holder = new TitleSizeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false), callback);
                break;
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        SelectableViewHolder holder = (SelectableViewHolder) rawHolder;
        ListItem mediaItem = items.get(position);

        switch (mediaItem.getType()) {
            case 1:
                DragViewHolder trackViewHolder = (DragViewHolder) holder;
                Track track = (Track) mediaItem;

                // Matches the text layout chosen for listType 17 at creation: disc 2, track 5
                // shows "2.5" on a multi-disc album and "5" otherwise.
                if (listType == 17) {
                    trackViewHolder.thumbnailLabel.setText(track.album.multiDisc ? track.disc + "." + track.trackNumber : String.valueOf(track.trackNumber));
                } else {
                    MediaActions.loadArtworkDefault(trackViewHolder.thumbnail, track.album, null, null, true, false);
                }

                trackViewHolder.title.setText((String) track.title);
                trackViewHolder.subtitle.setText((String) track.artist.name);

                bindTrackState(trackViewHolder, track, position, playingPosition, playingId, playing, playingIds);
                break;
            case 2:
                TitleSubtitleViewHolder albumViewHolder = (TitleSubtitleViewHolder) holder;
                Album album = (Album) mediaItem;

                albumViewHolder.title.setText((String) album.title);
                albumViewHolder.subtitle.setText((String) album.subtitle);
                MediaActions.loadArtwork(albumViewHolder.thumbnail, album, null, null, true, false, false);
                break;
            case 3:
                ThumbnailTitleViewHolder artistViewHolder = (ThumbnailTitleViewHolder) holder;
                Artist artist = (Artist) mediaItem;

                artistViewHolder.title.setText((String) artist.name);
                artistViewHolder.subtitle.setText((String) artist.subtitle);
                // An artist with no albums passes null, which leaves the artwork choice to
                // loadArtworkDefault.
                MediaActions.loadArtworkDefault(artistViewHolder.thumbnail, artist.albums.size() > 0 ? artist.albums.get(0) : null, null, null, true, false);
                break;
            case 4:
                TitleThumbnailViewHolder playlistViewHolder = (TitleThumbnailViewHolder) holder;
                Playlist playlist = (Playlist) mediaItem;

                playlistViewHolder.title.setText((String) playlist.title);
                playlistViewHolder.thumbnailLabel.setText(playlist.details);

                if (fragment instanceof PlaylistsFragment && ((PlaylistsFragment) fragment).addMode) {
                    playlistViewHolder.moreButton.setVisibility(View.GONE);
                }
                break;
            case 5:
                SizeViewHolder sizeViewHolder = (SizeViewHolder) holder;
                Folder folder = (Folder) mediaItem;

                sizeViewHolder.size.setText(String.valueOf(folder.trackCount));
                sizeViewHolder.title.setText((String) folder.title);
                break;
            case 6:
                TitleSizeViewHolder headerViewHolder = (TitleSizeViewHolder) holder;
                Header header = (Header) mediaItem;

                headerViewHolder.title.setText(header.title);
                headerViewHolder.size.setText(String.valueOf(header.count));
                break;
        }

        if (holder.selectedMarker != null) {
            updateSelectionIndicator(holder, position);
        }
    }

    public final void refreshVisibleRange(List<? extends ListItem> items, boolean isPlayingPosition) {
        // Needs layoutManager, which is set only once the adapter is attached to a RecyclerView.
        int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();
        // Widens the visible range by four rows on each side, clamped to the list; rangeEnd is
        // exclusive. With rows 10 to 20 visible and 100 items, rows 6 to 23 are checked.
        int rangeStart = Math.max(0, firstVisibleItemPos - 4);
        int rangeEnd = Math.min(getItemCount(), lastVisibleItemPos + 4);
        // Snapshot of the rows bound as playing before this refresh; the rebinds it triggers
        // update playingIds.
        HashSet<Long> previousPlayingIds = new HashSet<>(playingIds);

        for (int i = rangeStart; i < rangeEnd; i++) {
            // Indexes the passed list using this adapter's count, so that list must hold at least
            // getItemCount() items.
            ListItem item = items.get(i);

            if (item.getType() == 1) {
                Track track = (Track) item;
                // Matching by position, only the one row at playingPosition matches, even if the
                // same track id appears in several rows; matching by id, every row with that id
                // matches.
                boolean playingTrack = (isPlayingPosition ? i == playingPosition : track.id == playingId);

                // Payload 1 refreshes the playing state of a track row.
                if (playingTrack || previousPlayingIds.contains(track.id)) {
                    // Rows in the snapshot are included so their old highlight is cleared: when
                    // playback moves from id 7 to id 9, the snapshot holds 7, and both rows are
                    // rebound.
                    notifyItemChanged(i, 1);
                }
            }
        }
    }

    public final void setPlayingState(Boolean playing, List<? extends ListItem> items, boolean isPlayingPosition) {
        // The Boolean is unboxed here, so null throws; the new value takes effect in the rebinds
        // triggered below.
        this.playing = playing;
        refreshVisibleRange(items, isPlayingPosition);
    }

    public final void setPlayingPosition(Integer playingPosition, List<? extends ListItem> items, boolean isPlayingPosition) {
        this.playingPosition = playingPosition;

        Track track = MediaActions.getCurrentTrack();
        playingId = track == null ? -1 : track.id;

        refreshVisibleRange(items, isPlayingPosition);
    }

    public final void submitList(List<? extends ListItem> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListItemDiffCallback(this.items, items));

        // Must be assigned before dispatching, since the notifications sent trigger binds that
        // read items.
        this.items = items;
        result.dispatchUpdatesTo(this);
    }

    /**
     * Adds the track to playingIds or removes it as a side effect, which keeps
     * refreshVisibleRange's snapshot current.
     */
    public final void bindTrackState(DragViewHolder holder, Track track, int position, int playingPosition, long playingId, boolean playing, HashSet<Long> playingIds) {
        // isQueue decides the match here, independently of the isPlayingPosition flag that
        // refreshVisibleRange used to choose which rows to notify.
        boolean isPlaying = (isQueue ? position == playingPosition : track.id == playingId);

        if (isPlaying) {
            playingIds.add(track.id);
        } else {
            playingIds.remove(track.id);
        }

        int color = isPlaying ? UiConstants.ACCENT_COLOR : UiConstants.WHITE_COLOR;

        // The setters run only when the value differs, which skips redundant invalidation when a
        // payload rebind leaves the row unchanged.
        if (color != holder.title.getCurrentTextColor()) {
            holder.title.setTextColor(color);
        }

        // A playing row shows the on icon while playback runs and the off icon while paused; any
        // other row shows no icon.
        Drawable drawableCompound = isPlaying ? (playing ? equalizerOnDrawable : equalizerOffDrawable) : null;

        // Compares by reference against the static drawables; index 0 is the left compound
        // drawable.
        if (holder.title.getCompoundDrawables()[0] != drawableCompound) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(drawableCompound, null, null, null);
        }
    }

    public final void updateSelectionIndicator(SelectableViewHolder holder, int position) {
        if (holder.selectedMarker == null) {
            return;
        }

        // Uses GONE rather than INVISIBLE, so the marker takes no space when the row is
        // unselected.
        int visibility = isSelected(position) ? View.VISIBLE : View.GONE;

        if (holder.selectedMarker.getVisibility() != visibility) {
            holder.selectedMarker.setVisibility(visibility);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position, List payloads) {
        SelectableViewHolder holder = (SelectableViewHolder) rawHolder;

        // No payload means a full rebind, which goes to the two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Only the first payload is read, and it is expected to be an Integer; any value other
            // than 1 or 2 changes nothing.
            int payload = (int) payloads.get(0);

            switch (payload) {
                case 1:
                    // Both early returns also skip the selection refresh that the fall-through
                    // into case 2 would have done.
                    if (touchHelper == null) {
                        return;
                    }

                    MediaListAdapter adapter = (MediaListAdapter) touchHelper.target;
                    List<? extends ListItem> items = adapter.items;

                    if (items == null) {
                        return;
                    }

                    bindTrackState((DragViewHolder) holder, (Track) items.get(position), position, playingPosition, playingId, playing, playingIds);
                    // Falls through to refresh the selection marker as well.
                case 2:
                    updateSelectionIndicator(holder, position);
                    break;
            }
        }
    }
}
