/*
 * Lists a folder's contents as a mix of folder rows and track rows, picking a layout for each row
 * by whichever field of its FolderEntry is set. Tapping a folder row asks the owning
 * FolderFragment to load that path, tapping a track row makes tracks the queue and plays from that
 * row, and each row's more button opens a popup whose items map to PlaybackHelper calls. A long
 * press enters multi-select: toggleSelection records rows by position in selectedItems and folder
 * rows' paths in selectedFolderPaths, and sets up an overlay toolbar with bulk actions.
 * exitSelectionMode and clearSelection tear that state down. On the folder screen the toolbar
 * belongs to MainActivity, whose overlayState records which screen owns it; on other screens the
 * toolbar is looked up in the hosting activity.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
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

import com.bumptech.glide.Glide;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;

import callback.StringCallback;

import d.x.z;

import app.AppSettings;

import app.model.AlbumSelection;
import app.model.Folder;
import app.model.FolderEntry;
import app.model.Track;

import app.music.query.SongLists;

import app.playback.PlaybackHelper;

import app.ui.FolderFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public FolderFragment owner;
    /**
     * Compared with R.id.fragment_folders by isFolderScreen, and written into
     * MainActivity.overlayState to claim the shared overlay.
     */
    public int screenId;

    /**
     * Shared settings singleton; supplies currentTrackId for highlighting, allTracks for folder
     * popups and the playback queue.
     */
    public AppSettings player = AppSettings.getInstance();
    /**
     * The track tap handler assumes track rows follow folders.size() folder rows and that tracks
     * lists them in the same order.
     */
    public List<Folder> folders = new ArrayList<>();
    public List<Track> tracks = new ArrayList<>();
    /**
     * Rows shown by the list; copied from the constructor argument.
     */
    public List<FolderEntry> items;
    /**
     * Resource id of the theme's selectable background, resolved once and restored on rows that
     * are not selected.
     */
    public int selectableBackground;

    // selected items
    public LinkedHashMap<Integer, FolderEntry> selectedItems = new LinkedHashMap<>();
    /**
     * Positions of rows currently showing the playing track, kept by markSelected and
     * unmarkSelected while binding.
     */
    public SparseBooleanArray checkedPositions = new SparseBooleanArray();
    /**
     * Kept in step with selectedItems so that equal sizes mean every selected row is a folder.
     */
    public List<String> selectedFolderPaths = new ArrayList<>();
    public RecyclerView recyclerView;

    /**
     * Overlay toolbar last configured by toggleSelection; null until the first selection, which
     * clearSelection checks for.
     */
    public Toolbar toolbar;

    public LibraryAdapter(Context context, int screenId, FolderFragment owner, List<FolderEntry> items) {
        this.context = context;
        this.screenId = screenId;
        this.owner = owner;
        this.items = new ArrayList<>(items);

        TypedValue outValue = new TypedValue();
        // Resolves the attribute to a resource id so that binding can reset a row's background
        // without looking up the theme again.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        this.selectableBackground = outValue.resourceId;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the resource id returned by getItemViewType; an entry with neither a folder
        // nor a track gets -1 and falls through to null here.
        if (viewType == R.id.item_view_type_folder) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_folder, parent, false);
            return new FolderHolder(view);
        } else if (viewType == R.id.item_view_type_track) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.item_track, parent, false);
            return new TrackHolder(view);
        }
        return null;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Matches the null holder onCreateViewHolder can return for an unknown view type.
        if(holder == null)
            return;

        FolderEntry item = items.get(position);

        int itemViewType = holder.getItemViewType();
        if (itemViewType == R.id.item_view_type_folder) {
            Folder folder = item.folder;
            FolderHolder folderHolder = (FolderHolder) holder;
            folderHolder.folderNameView.setText(folder.name);
            // Builds a subtitle such as "12 tracks" from the folder's count and the app's string
            // resource.
            folderHolder.folderSubtitleView.setText(folder.trackCount + " " + App.instance.getString(R.string.tracks));

        } else if (itemViewType == R.id.item_view_type_track) {
            Track track = item.track;
            TrackHolder trackHolder = (TrackHolder) holder;
            Glide.with(context).load(track.albumArt).b().i(R.drawable.icon_album_grey).into(trackHolder.albumArt);
            trackHolder.titleView.setText(track.title);
            trackHolder.artistView.setText(track.artist);
            trackHolder.durationView.setText(track.duration);

            // Both branches run so that a recycled holder loses bold text left over from the
            // playing track.
            if(track.id == player.currentTrackId){
                markSelected(trackHolder);
            }else{
                unmarkSelected(trackHolder);
            }
        }

        // Selection is keyed by position, so the highlight is repainted on every bind; otherwise a
        // recycled view could keep another row's selected color.
        if(selectedItems.get(position) != null){
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
        }else{
            holder.itemView.setBackgroundResource(selectableBackground);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // An entry with both fields set is shown as a folder.
        if(items.get(position).folder != null){
            return R.id.item_view_type_folder;
        }else if(items.get(position).track != null){
            return R.id.item_view_type_track;
        }
        return -1;
    }

    public class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView folderNameView;
        public TextView folderSubtitleView;
        public ImageView moreButton;

        public FolderHolder(View view) {
            super(view);
            folderNameView = (TextView) view.findViewById(R.id.item_folder_text_view_folder);
            folderSubtitleView = (TextView) view.findViewById(R.id.item_folder_text_view_folder_subtitle);
            moreButton = (ImageView) view.findViewById(R.id.item_folder_image_view_more);
            // The row and the more button get fixed ids so that the single onClick can tell them
            // apart with a switch.
            view.setId(R.id.view_holder_view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            moreButton.setId(R.id.view_holder_more);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_holder_view:

                    // check if selection is happening and the overlay belongs to this screen
                    if(selectedItems.size() > 0 && (!isFolderScreen() || screenId == MainActivity.getInstance().overlayState)){
                        toggleSelection(this);
                    // no selection is happening
                    }else{
                        // clear the fragment's selection and open the folder
                        if(owner.adapter.selectedItems.size() > 0){
                            // Clears the fragment adapter's selection and hides its toolbar before
                            // the tapped folder's path is loaded.
                            owner.adapter.clearSelection();
                        }
                        owner.loadFolder(items.get(getAdapterPosition()).folder.path);
                    }
                    break;
                case R.id.view_holder_more:

                    PopupMenu popup = new PopupMenu(context, moreButton);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_popup_folder, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // getAdapterPosition is -1 when the holder no longer maps to a row,
                            // for example if the list changed while the popup was open.
                            final int position = getAdapterPosition();
                            if(position == -1) {
                                App app = App.instance;
                                Toast.makeText(app, app.getString(R.string.no_folder_selected_capital), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            final Folder selectedFolder = items.get(position).folder;
                            // Entries are built from player.allTracks and the folder's path; this
                            // local name shadows the adapter's items field for the rest of the
                            // listener.
                            final List<FolderEntry> items = z.W0(player.allTracks, selectedFolder.path);
                            // collect the tracks of the folder and all of its subfolders
                            final ArrayList<Track> tracks = new ArrayList<>();
                            // Folder entries are expanded through SongLists.getFolderTracks and
                            // track entries are added directly, so an entry holding both
                            // contributes both.
                            for (FolderEntry entry : items) {
                                if (entry.folder != null) {
                                    tracks.addAll(SongLists.getFolderTracks(context, entry.folder.path));
                                }
                                if (entry.track != null) {
                                    tracks.add(entry.track);
                                }
                            }
                            // Shuffled variants pass the result of shuffleList(tracks) in place of
                            // tracks to the same helper.
                            int itemId = menuItem.getItemId();
                            switch (itemId) {
                                case R.id.add_to_playlist:
                                    PlaybackHelper.openAddToPlaylist(context, tracks);
                                    break;

                                case R.id.add_to_playlist_shuffled:
                                    PlaybackHelper.openAddToPlaylist(context, PlaybackHelper.shuffleList(tracks));
                                    break;

                                case R.id.add_to_queue:
                                    PlaybackHelper.addTracksToQueue(context, tracks);
                                    break;

                                case R.id.add_to_queue_shuffled:
                                    PlaybackHelper.addTracksToQueue(context, PlaybackHelper.shuffleList(tracks));
                                    break;

                                case R.id.delete:
                                    // Deletion takes two steps: the first dialog's callback opens
                                    // the track delete dialog, which needs context to be an
                                    // AppCompatActivity for the cast.
                                    PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                                        @Override
                                        public void accept(String string) {
                                            PlaybackHelper.showDeleteTracksDialog((AppCompatActivity) context, tracks);
                                        }
                                    }, tracks.size(), App.instance.getString(R.string.tracks_in_directory) + " \"" + selectedFolder.path + "\"");
                                    break;

                                case R.id.hide:
                                    // The path is captured in a local so that the hide callback
                                    // can use it after the menu closes.
                                    String path = selectedFolder.path;
                                    PlaybackHelper.showHideDialog(context, new StringCallback() {
                                        @Override
                                        public void accept(String string) {
                                            PlaybackHelper.hideFolder(context, path);
                                        }
                                    }, "folder \"" + path + "\"");
                                    break;

                                case R.id.info:
                                    PlaybackHelper.showFolderInfo(context, selectedFolder.name, selectedFolder.path, tracks);
                                    break;

                                case R.id.play:
                                    PlaybackHelper.playTracks(tracks);
                                    break;

                                case R.id.play_next:
                                    PlaybackHelper.addTracksToQueueNext(context, tracks);
                                    break;

                                case R.id.play_next_shuffled:
                                    PlaybackHelper.addTracksToQueueNext(context, PlaybackHelper.shuffleList(tracks));
                                    break;

                                case R.id.play_shuffled:
                                    // Receives both the collected order and the shuffled order.
                                    PlaybackHelper.playShuffledTracks(tracks, PlaybackHelper.shuffleList(tracks));
                                    break;

                                case R.id.share:
                                    PlaybackHelper.shareTracks(context, tracks);
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            toggleSelection(this);
            return true; // return true if the callback consumed the long click, false otherwise
        }
    }

    public class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView titleView;
        public TextView artistView;
        public TextView durationView;
        public ImageView albumArt;
        public ImageView moreButton;

        public TrackHolder(View view) {
            super(view);
            albumArt = (ImageView) view.findViewById(R.id.item_track_image_view_album_art);
            titleView = (TextView) view.findViewById(R.id.item_track_text_view_track);
            artistView = (TextView) view.findViewById(R.id.item_track_text_view_artist);
            durationView = (TextView) view.findViewById(R.id.item_track_text_view_duration);
            moreButton = (ImageView) view.findViewById(R.id.item_track_image_view_more);
            view.setId(R.id.view_holder_view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            moreButton.setId(R.id.view_holder_more);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_holder_view:

                    // check if selection is happening and the overlay belongs to this screen
                    if(selectedItems.size() > 0 && (!isFolderScreen() || screenId == MainActivity.getInstance().overlayState)){
                        toggleSelection(this);
                    // no selection is happening
                    }else{
                        // Shuffle is turned off before the queue is set so that playback follows
                        // list order; subtracting the folder rows maps the row to an index in
                        // tracks, e.g. 3 folder rows and a tap on row 5 plays index 2.
                        player.setShuffle(false);
                        player.setQueue(tracks);
                        PlaybackHelper.playAt(getAdapterPosition() - folders.size());
                    }
                    break;
                case R.id.view_holder_more:

                    PopupMenu popup = new PopupMenu(context, moreButton);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_popup_track, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // Same guard as the folder popup: without a position there is no track
                            // to act on.
                            final int position = getAdapterPosition();
                            if(position == -1) {
                                App app = App.instance;
                                Toast.makeText(app, app.getString(R.string.no_track_selected_capital), Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            final Track track = items.get(position).track;
                            int itemId = menuItem.getItemId();
                            switch (itemId) {
                                case R.id.add_to_playlist:
                                    PlaybackHelper.openAddSingleTrackToPlaylist(context, track);
                                    break;

                                case R.id.add_to_queue:
                                    PlaybackHelper.addTrackToQueue(context, track);
                                    break;

                                case R.id.delete:
                                    PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                                        @Override
                                        public void accept(String string) {
                                            PlaybackHelper.showDeleteTrackDialog((AppCompatActivity) context, track);
                                        }
                                    }, 1, App.instance.getString(R.string.track) + " \"" + track.title + "\"");
                                    break;

                                case R.id.info:
                                    PlaybackHelper.showTrackInfo(context, track);
                                    break;

                                case R.id.play:
                                    PlaybackHelper.playTrack(track);
                                    break;

                                case R.id.play_next:
                                    PlaybackHelper.addTrackToQueueNext(context, track);
                                    break;

                                case R.id.share:
                                    PlaybackHelper.shareTrack(context, track);
                                    break;

                                case R.id.view_album:
                                    PlaybackHelper.openAlbum(context, track.albumId);
                                    break;

                                case R.id.view_artist:
                                    PlaybackHelper.openArtist(context, track.artistId);
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            toggleSelection(this);
            return true; // return true if the callback consumed the long click, false otherwise
        }
    }

    /**
     * Sets up the overlay toolbar on every call, then flips the row's selection and updates the
     * title, visibility, background and menu items that depend on the selection.
     */
    public void toggleSelection(RecyclerView.ViewHolder holder) {

        // On the folder screen the activity's shared overlay is used; if another screen owns it,
        // that overlay is hidden and this screen claims it by writing its screenId.
        if(isFolderScreen()){
            toolbar = MainActivity.getInstance().overlayToolbar;
            if(MainActivity.getInstance().overlayState != screenId){
                MainActivity.getInstance().hideOverlays();
                MainActivity.getInstance().overlayState = screenId;
            }
        }else{
            // Elsewhere the toolbar is found in the activity's view tree, so context must be an
            // Activity.
            toolbar = (Toolbar) ((Activity) context).findViewById(R.id.toolbar_overlay);
        }

        // If no toolbar is found, the call changes nothing, not even the row's selection.
        if(toolbar != null){
            toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitSelectionMode();
                }
            });
            // Clearing first prevents menu items from piling up, since this runs on every toggle.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_multi_select_folder_tracks);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Snapshot of the selected entries in the order they were selected, because
                    // the map keeps insertion order.
                    ArrayList<FolderEntry> selectedValues = new ArrayList<>(selectedItems.values());
                    List<Track> trackList;
                    int itemId = menuItem.getItemId();
                    switch (itemId) {
                        // Each bulk action collects tracks through SongLists and then leaves
                        // selection mode; the shuffled variants use collectShuffled and the
                        // shuffled_all variants use collectShuffledAll.
                        case R.id.add_to_playlist:
                            trackList = SongLists.collectTracks(selectedValues);
                            PlaybackHelper.openAddToPlaylist(context, trackList);
                            exitSelectionMode();
                            break;

                        case R.id.add_to_playlist_shuffled:
                            AlbumSelection selection = SongLists.collectShuffled(selectedValues);
                            PlaybackHelper.openAddToPlaylist(context, selection.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.add_to_playlist_shuffled_all:
                            AlbumSelection selection2 = SongLists.collectShuffledAll(selectedValues);
                            PlaybackHelper.openAddToPlaylist(context, selection2.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.add_to_queue:
                            trackList = SongLists.collectTracks(selectedValues);
                            PlaybackHelper.addTracksToQueue(context, trackList);
                            exitSelectionMode();
                            break;

                        case R.id.add_to_queue_shuffled:
                            AlbumSelection selection3 = SongLists.collectShuffled(selectedValues);
                            PlaybackHelper.addTracksToQueue(context, selection3.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.add_to_queue_shuffled_all:
                            AlbumSelection selection4 = SongLists.collectShuffledAll(selectedValues);
                            PlaybackHelper.addTracksToQueue(context, selection4.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.delete:
                            // Delete and hide leave selection mode only inside their confirmation
                            // callbacks, so a dismissed dialog keeps the selection.
                            final List<Track> trackList2 = SongLists.collectTracks(selectedValues);
                            PlaybackHelper.showDeleteDialog(context, new StringCallback() {
                                @Override
                                public void accept(String string) {
                                    PlaybackHelper.showDeleteTracksDialog((AppCompatActivity) context, trackList2);
                                    exitSelectionMode();
                                }
                            }, trackList2.size(), App.instance.getString(R.string.selected_tracks));
                            break;

                        case R.id.hide:
                            PlaybackHelper.showHideDialog(context, new StringCallback() {
                                @Override
                                public void accept(String string) {
                                    // Hides by the recorded folder paths rather than by the
                                    // selected entries.
                                    PlaybackHelper.hideFolders(selectedFolderPaths);
                                    exitSelectionMode();
                                }
                            }, App.instance.getString(R.string.selected_folders));
                            break;

                        case R.id.play:
                            PlaybackHelper.playTracks(SongLists.collectTracks(selectedValues));
                            exitSelectionMode();
                            break;

                        case R.id.play_shuffled:
                            AlbumSelection list = SongLists.collectShuffled(selectedValues);
                            PlaybackHelper.playShuffledTracks(list.tracks, list.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.play_shuffled_all:
                            AlbumSelection album = SongLists.collectShuffledAll(selectedValues);
                            PlaybackHelper.playShuffledTracks(album.tracks, album.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.play_next:
                            trackList = SongLists.collectTracks(selectedValues);
                            PlaybackHelper.addTracksToQueueNext(context, trackList);
                            exitSelectionMode();
                            break;

                        case R.id.play_next_shuffled:
                            AlbumSelection selection5 = SongLists.collectShuffled(selectedValues);
                            PlaybackHelper.addTracksToQueueNext(context, selection5.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.play_next_shuffled_all:
                            AlbumSelection selection6 = SongLists.collectShuffledAll(selectedValues);
                            PlaybackHelper.addTracksToQueueNext(context, selection6.shuffledTracks);
                            exitSelectionMode();
                            break;

                        case R.id.select_clear_all:
                            int size = items.size();
                            // Acts as a toggle: with any row unselected it selects all rows,
                            // otherwise it clears everything. selectedFolderPaths follows, so
                            // hide shows only while every selected row is a folder.
                            if(selectedItems.size() < size){
                                // For example, with 4 rows of which 2 are selected, this selects
                                // all 4, rebuilds the path list from scratch and sets the title to
                                // the count 4.
                                selectedFolderPaths.clear();
                                for(int i = 0; i < size; i++){ // select all
                                    selectedItems.put(i, items.get(i));
                                    if(items.get(i).folder != null)
                                        selectedFolderPaths.add(items.get(i).folder.path);
                                }
                                toolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedItems.size());
                                MenuItem hideItem = toolbar.getMenu().findItem(R.id.hide);
                                if(hideItem != null)
                                    hideItem.setVisible(selectedFolderPaths.size() == selectedItems.size());
                            }else{ // clear selection
                                selectedFolderPaths.clear();
                                selectedItems.clear();
                                toolbar.setVisibility(View.GONE);
                            }
                            // Repaints every row so that onBindViewHolder applies or removes the
                            // highlight.
                            notifyItemRangeChanged(0, size);
                            break;

                        case R.id.share:
                            // Unlike the other actions, sharing leaves selection mode open.
                            PlaybackHelper.shareTracks(context, SongLists.collectTracks(selectedValues));
                            break;
                    }
                    return false;
                }
            });

            // Selection is keyed by the row's current adapter position.
            if (this.selectedItems.get(holder.getAdapterPosition()) != null) {

                // unselect
                Folder folder = items.get(holder.getAdapterPosition()).folder;
                if(folder != null)
                    selectedFolderPaths.remove(folder.path);
                // The Integer key is boxed, so Map.remove removes the entry with that key, not one
                // by index.
                this.selectedItems.remove(holder.getAdapterPosition());
                toolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedItems.size());
                holder.itemView.setBackgroundResource(selectableBackground);
                // Leaving the last selection hides the toolbar. The overlay owner is reset to -1
                // only on the folder screen, which shares the activity's overlay.
                if (this.selectedItems.size() < 1){
                    if(isFolderScreen())
                        MainActivity.getInstance().overlayState = -1;
                    toolbar.setVisibility(View.GONE);
                }

            } else {

                // select
                Folder folder = items.get(holder.getAdapterPosition()).folder;
                if(folder != null)
                    selectedFolderPaths.add(folder.path);
                // Stores the entry under its position, updates the count in the title and makes
                // sure the toolbar is shown.
                this.selectedItems.put(holder.getAdapterPosition(), items.get(holder.getAdapterPosition()));
                toolbar.setTitle(App.instance.getString(R.string.selected_capital) + ": " + selectedItems.size());
                toolbar.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorSelected));
            }

            MenuItem hideMenu = toolbar.getMenu().findItem(R.id.hide);
            if(hideMenu != null){
                // Hide is offered only when every selected row is a folder, e.g. 2 folders and 1
                // track give 2 versus 3, so it is hidden.
                if(selectedFolderPaths.size() == selectedItems.size()){
                    hideMenu.setVisible(true);
                }else{
                    hideMenu.setVisible(false);
                }
            }
            MenuItem shuffleAllMenu = toolbar.getMenu().findItem(R.id.shuffle_all);
            if(shuffleAllMenu != null){
                // The shuffle_all item is offered only when at least one folder is selected.
                if(selectedFolderPaths.size() < 1){
                    shuffleAllMenu.setVisible(false);
                }else{
                    shuffleAllMenu.setVisible(true);
                }
            }
        }
    }

    public void exitSelectionMode(){
        // On the folder screen teardown goes through MainActivity.hideOverlays, not the local
        // clearSelection.
        if(isFolderScreen()){
            MainActivity.getInstance().hideOverlays();
        }else{
            clearSelection();
        }
    }

    /**
     * Empties both selection collections, repaints all rows so highlights are removed, and hides
     * the toolbar if one was set up; checkedPositions and overlayState are left unchanged.
     */
    public void clearSelection() {

        // clear folder paths & selected items
        selectedFolderPaths.clear();
        selectedItems.clear();
        notifyItemRangeChanged(0, items.size());
        if(toolbar != null)
            toolbar.setVisibility(View.GONE);
    }

    /**
     * Called while binding, so the holder's position is the row being bound; that row is recorded
     * as showing the playing track.
     */
    public void markSelected(LibraryAdapter.TrackHolder holder){
        holder.titleView.setTypeface(null, Typeface.BOLD);
        holder.artistView.setTypeface(null, Typeface.BOLD);
        checkedPositions.put(holder.getAdapterPosition(), true);
    }

    public void unmarkSelected(LibraryAdapter.TrackHolder holder){
        holder.titleView.setTypeface(null, Typeface.NORMAL);
        holder.artistView.setTypeface(null, Typeface.NORMAL);
        checkedPositions.delete(holder.getAdapterPosition());
    }

    /**
     * True only for the screen whose id matches the folders fragment; that screen shares
     * MainActivity's overlay toolbar.
     */
    public boolean isFolderScreen(){
        return screenId == R.id.fragment_folders;
    }
}
