/*
 * Carries results back into one PlaylistDetailFragment by writing to its view model and adapter.
 * onResult runs as a TaskRunner callback, and onChanged runs as a LiveData observer.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.adapter.MediaListAdapter;
import app.library.TaskRunner;
import app.model.Track;

import java.util.List;

/**
 * Serves PlaylistDetailFragment. Loaded track lists arrive through onResult, and the
 * playing position arrives through onChanged.
 */
public final class ListObserver implements Observer, TaskRunner.ResultCallback {

    public final PlaylistDetailFragment fragment;

    public ListObserver(PlaylistDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Object value) {

        PlaylistDetailFragment fragment = this.fragment;

        List<Track> oldList = fragment.viewModel.tracks;
        List<Track> newList = (List<Track>) value;

        // List.equals compares element by element, so an identical reload skips resubmitting and
        // re-summarising. A null old list never equals, so the first load always applies.
        if (!newList.equals(oldList)) {

            MediaListAdapter adapter = fragment.adapter;

            // Stored in the view model so a re-created view can show it straight away from
            // onCreateView.
            fragment.viewModel.tracks = newList;
            adapter.submitList(newList);
            fragment.updateSummary(true);
        }
    }

    @Override
    public void onChanged(Object value) {

        PlaylistDetailFragment fragment = this.fragment;
        MediaListAdapter adapter = fragment.adapter;

        Integer playingPosition = (Integer) value;

        adapter.setPlayingPosition(playingPosition, adapter.items, false);
    }
}
