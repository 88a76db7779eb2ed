/*
 * Observer that moves the bottom player's pager, seek bar and artwork area to a new queue
 * position. It casts its four Object slots to BottomFragment, ViewPager2, SeekBar and View on
 * every change, so a wrong type fails only when onChanged runs. The pager's page-change callback
 * is removed during the page move so the fragment does not react to its own programmatic scroll.
 */
package app.ui;

import android.view.View;
import android.widget.SeekBar;

import androidx.viewpager2.widget.ViewPager2;

import com.lorleto.airplayer.R;
import app.playback.MediaActions;
import com.lorleto.airplayer.fragment.BottomFragment;

import app.model.Track;

/**
 * Four untyped slots: fragment, pager, seek bar and view.
 */
public final class NowPlayingUpdater implements androidx.lifecycle.Observer {

    public final Object fragment;
    public final Object pager;
    public final Object seekBar;
    public final Object emptyView;

    public NowPlayingUpdater(Object fragment, Object pager, Object seekBar, Object emptyView) {
        this.fragment = fragment;
        this.pager = pager;
        this.seekBar = seekBar;
        this.emptyView = emptyView;
    }

    @Override
    public final void onChanged(Object pos) {

        BottomFragment _this = (BottomFragment)fragment;
        ViewPager2 pager = (ViewPager2)this.pager;
        SeekBar seek = (SeekBar)seekBar;
        View empty = (View)emptyView;
        Integer position = (Integer) pos;

        Track track = null;

        // Move the pager to the page without notifying the page-change callback
        _this.currentPage = position;
        pager.unregisterOnPageChangeCallback(_this.pageChangeListener);
        // The page is set only when it differs, and with false the move is not animated.
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, false);
        }
        pager.registerOnPageChangeCallback(_this.pageChangeListener);

        // Set seekbar max position
        if ((position >=0) && (position < _this.trackAdapter.getItemCount())) {
            // The bounds check above leaves track null for -1 or a stale index, for example
            // position 5 with only 3 tracks in the adapter.
            track = _this.trackAdapter.tracks.get(position);
            seek.setMax(track.duration);
        }

        // With no track, the view is hidden and its background is reset to the fragment's default
        // colour. Otherwise artwork is loaded into the thumbnail and the view is shown.
        if (track == null) {
            empty.setVisibility(View.GONE);
            empty.setBackgroundColor(_this.defaultBackgroundColour);

        } else {
            MediaActions.loadArtworkDefault(_this.imageViewThumbnail, track.album, 0,
                    R.drawable.bg_ic_audiotrack_black, false, false);
            empty.setVisibility(View.VISIBLE);
        }
    }
}
