/*
 * Shows a bar over a MediaListAdapter's list while any rows are selected, with the selected count
 * and close, select-all and more buttons. Each change the bar makes to the selection goes through
 * the adapter and then updateSelectionTitle, which shows the bar with the count when the selection
 * is non-empty and hides it when it is empty. The owning list drives it through toggleItem and
 * clearSelection, and the more button hands control back to the adapter's callback with action 2.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.adapter.MediaListAdapter;
import app.compat.DispatchingCallback;
import app.list.ListItem;
import app.playback.MultiTaskAdapter;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.LinkedHashSet;

public class SelectionBarFragment extends Fragment implements View.OnClickListener {

    public static final int NO_SELECTION = 0;

    public MediaListAdapter adapter;

    public View rootView;
    public TextView titleView;
    public ImageView selectAllButton;
    public ImageView moreButton;

    /**
     * The no-argument constructor leaves adapter null. The framework uses it when it recreates
     * fragments, which is why onClick, clearSelection and updateSelectionTitle return early on a
     * null adapter.
     */
    public SelectionBarFragment() {

    }

    /**
     * Binds the bar to the list whose selection it shows. FolderFragment creates it this way, with
     * its own adapter.
     */
    public SelectionBarFragment(MediaListAdapter m) {
        adapter = m;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_selection, container, false);

        rootView.findViewById(R.id.imageViewClose).setId(R.id.imageViewClose);
        rootView.findViewById(R.id.imageViewClose).setOnClickListener(this);
        titleView = rootView.findViewById(R.id.textViewTitle);
        titleView.setId(R.id.textViewTitle);
        titleView.setOnClickListener(this);
        selectAllButton = rootView.findViewById(R.id.imageViewSelectAll);
        selectAllButton.setId(R.id.imageViewSelectAll);
        selectAllButton.setOnClickListener(this);
        moreButton = rootView.findViewById(R.id.imageViewMore);
        moreButton.setId(R.id.imageViewMore);
        moreButton.setOnClickListener(this);

        // A new library or playlist map moves the rows, so the selected positions no longer
        // hold; either one clears the selection.
        App.instance.tracks.observe(getViewLifecycleOwner(), new MultiTaskAdapter(this,8));
        App.instance.playlists.observe(getViewLifecycleOwner(), new DispatchingCallback(this,6));

        // Sets the starting visibility, so the bar begins hidden when nothing is selected.
        updateSelectionTitle();

        return rootView;
    }

    @Override
    public final void onClick(View v) {

        int id = v.getId();

        // A bar recreated by the framework has no adapter to act on.
        if (adapter == null) {
            return;
        }

        if (id == R.id.imageViewClose) {

            clearSelection();

        } else if (id == R.id.imageViewMore) {

            // Without a callback on the adapter, the more button has no effect.
            if (adapter.callback != null) {

                // Ask the listener to show the context menu.
                adapter.callback.onActionEvent(2,null);
            }

        } else if (id == R.id.imageViewSelectAll) {

            int size = adapter.getItemCount();

            if (size == 0) {
                return;
            }

            // When every row is already selected, the press changes nothing.
            if (size != adapter.getSelectedCount()) {

                // Select every item except those of type 6.
                LinkedHashSet<Integer> positions = new LinkedHashSet<>();
                // position counts every row, including skipped ones. For rows of types 5, 6 and 1,
                // the set is {0, 2}.
                int position = 0;

                for (ListItem item : adapter.items) {

                    if (item.getType() != 6) {
                        positions.add(position);
                    }

                    position++;
                }

                // The new set replaces the whole selection, and its insertion order follows row
                // order.
                adapter.setSelection(positions);

                updateSelectionTitle();
            }
        }
    }

    public final void clearSelection() {

        if (adapter == null) {
            return;
        }

        adapter.clearSelection();

        updateSelectionTitle();
    }

    /**
     * Unlike the other entry points, this has no adapter check, so it needs a bar built with an
     * adapter.
     */
    public final void toggleItem(int position) {

        adapter.toggleSelection(position);

        updateSelectionTitle();
    }

    public final void updateSelectionTitle() {

        if (adapter == null) {
            return;
        }

        // With 3 rows selected, the title reads the "selected" string, a space and 3. At zero the
        // old text stays, but the bar is hidden then.
        if (adapter.getSelectedCount() > 0) {

            titleView.setText(getString(R.string.selected).concat(" ").concat(String.valueOf(adapter.getSelectedCount())));
        }

        // GONE also frees the bar's layout space while nothing is selected.
        rootView.setVisibility(adapter.getSelectedCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
