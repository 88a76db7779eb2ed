/*
 * Shows a grid of five library categories plus settings and search buttons, and opens the matching
 * screen when one is tapped. onCreate builds the category list, and onCreateView hands that list
 * to a new tile adapter through a diff and wires the clicks. Both click callbacks map a tile id or
 * a view id to a new fragment, which MediaActions.showFragment displays. The context saved in
 * onAttach is cast to AppCompatActivity for that navigation, so the host must be one.
 */
package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;

import app.adapter.TileAdapter;
import app.diff.ListDiffCallback;
import app.model.CategoryItem;
import app.playback.MediaActions;
import listener.ItemListener;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, ItemListener {
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate and onCreateView, so the
     * adapter and layout manager built in onCreateView get the attached host.
     */
    public Context context;
    public TileAdapter adapter;
    public ArrayList<CategoryItem> categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids 11 to 15 given to the categories are the keys onItemClick switches on, so an id
        // changed here must change there too; the string and icon only affect display.
        categories = new ArrayList<>();
        categories.add(new CategoryItem( 11, getString(R.string.tracks), R.drawable.ic_audiotrack));
        categories.add(new CategoryItem( 12, getString(R.string.albums), R.drawable.ic_album));
        categories.add(new CategoryItem( 13, getString(R.string.artists), R.drawable.ic_artist));
        categories.add(new CategoryItem( 14, getString(R.string.folders), R.drawable.ic_folder));
        categories.add(new CategoryItem( 15, getString(R.string.playlists), R.drawable.ic_queue));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        adapter = new TileAdapter(context, this);
        adapter.setHasStableIds(true);
        // The diff compares the new adapter's current tiles with the category list before the list
        // is swapped in, and the computed updates are then dispatched so the adapter shows the
        // five tiles.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ListDiffCallback(adapter.tiles, categories));
        adapter.tiles = categories;
        result.dispatchUpdatesTo(adapter);

        // Landscape gets three columns and every other orientation two, so the five tiles take two
        // rows (3 + 2) in landscape and three rows (2 + 2 + 1) in portrait.
        int spanCount = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? 3 : 2);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        ImageView settings = view.findViewById(R.id.imageViewSettings);
        // The view already has this id from the layout, and it is the value onClick switches on.
        settings.setId(R.id.imageViewSettings);
        settings.setOnClickListener(this);

        ImageView search = view.findViewById(R.id.imageViewSearch);
        search.setId(R.id.imageViewSearch);
        search.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onItemClick(int position) {
        AppCompatActivity activity;
        Fragment fragment;
        // The tapped position is looked up in adapter.tiles to get the category id, so navigation
        // follows the tile's id rather than its place in the grid; any id outside 11 to 15 returns
        // without navigating.
        switch (adapter.tiles.get(position).id) {
            case 11:
                activity = (AppCompatActivity) context;
                fragment = new TracksFragment();
                break;
            case 12:
                activity = (AppCompatActivity) context;
                fragment = new AlbumListFragment();
                break;
            case 13:
                activity = (AppCompatActivity) context;
                fragment = new ArtistsFragment();
                break;
            case 14:
                activity = (AppCompatActivity) context;
                fragment = new FoldersContainerFragment();
                break;
            case 15:
                activity = (AppCompatActivity) context;
                fragment = new PlaylistsFragment();
                break;
            default:
                return;
        }
        MediaActions.showFragment(activity, fragment);
    }

    @Override
    public void onClick(View view) {
        AppCompatActivity activity;
        Fragment fragment;
        // Only the settings and search icons registered in onCreateView match a case; any other
        // view returns with nothing shown.
        switch (view.getId()) {
            case R.id.imageViewSettings:
                activity = (AppCompatActivity) context;
                fragment = new SettingsFragment();
                break;
            case R.id.imageViewSearch:
                activity = (AppCompatActivity) context;
                fragment = new SearchFragment();
                break;
            default:
                return;
        }
        MediaActions.showFragment(activity, fragment);
    }

    /**
     * Required by ItemListener; the home grid has no actions, removals or long presses, so these
     * do nothing.
     */
    @Override
    public void onActionEvent(int action, Object data) {}

    @Override
    public void onItemRemove(int position) {}

    @Override
    public void onItemLongClick(View view, int position) {}
}
