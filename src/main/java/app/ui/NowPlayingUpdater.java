package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.SeekBar;

import androidx.viewpager2.widget.ViewPager2;

import com.lorleto.airplayer.R;
import app.playback.ListObserver;
import app.playback.PlaybackHelper;
import com.lorleto.airplayer.fragment.BottomFragment;

import java.util.Map;

import model.Track;
import result.QueryResult;
import storage.EventStore;

/**
 * Four untyped slots serve two roles. As an observer they are fragment, pager, seek bar and view.
 * As a query function they are event store, SQL text, properties and row mapper.
 */
public final class NowPlayingUpdater implements androidx.lifecycle.Observer, EventStore.QueryFunction {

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
        pager.f(_this.pageChangeListener);
        if (pager.getCurrentItem() != position) {
            pager.d(position, false);
        }
        pager.b(_this.pageChangeListener);

        // Set seekbar max position
        if ((position >=0) && (position < _this.trackAdapter.getItemCount())) {
            track = _this.trackAdapter.tracks.get(position);
            seek.setMax(track.duration);
        }

        // No track: the view is hidden and reset to the default background colour.
        if (track == null) {
            empty.setVisibility(View.GONE);
            empty.setBackgroundColor(_this.defaultBackgroundColour);

        } else {
            PlaybackHelper.loadArtworkDefault(_this.thumbnailView, track.album, 0,
                    R.drawable.bg_ic_audiotrack_black, false, false);
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final Object apply(Object sqLiteDatabase) {

        EventStore eventStore = (EventStore)fragment;
        // The query runs with no bind arguments, so criteria must be complete SQL.
        String criteria = (String)pager;
        Map properties = (Map)seekBar;
        QueryResult.RowMapper rowMapper = (QueryResult.RowMapper)emptyView;

        return (QueryResult) EventStore.readCursor(
                ((SQLiteDatabase)sqLiteDatabase).rawQuery(criteria, new String[0]),
                new ListObserver(eventStore, properties, rowMapper, 6));
    }
}
