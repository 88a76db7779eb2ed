/*
 * A ViewPager adapter that shows one text page for each track, with the title and the artist's
 * name, drawn from a private copy of the list. Each inflated page view is also the object the
 * pager tracks.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Track;

public class SlidingTrackAdapter extends PagerAdapter {

    public Context context;
    public List<Track> items;

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public SlidingTrackAdapter(Context context, List<Track> items) {
        this.context = context;
        // The list is copied, so edits to the caller's list only show after a new adapter is
        // created.
        this.items = new ArrayList<>(items);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that every page is stale after notifyDataSetChanged, so
        // all pages are rebuilt.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_sliding_track, container, false);

        TextView titleText = rootView.findViewById(R.id.item_sliding_track_text_view_track);
        titleText.setText(items.get(position).title);

        TextView artistText = rootView.findViewById(R.id.item_sliding_track_text_view_artist);
        // This reads track.artist.name directly, so each track at a shown position needs a
        // non-null artist.
        artistText.setText(items.get(position).artist.name);

        container.addView(rootView, 0);
        // Returning the root view makes it the page key that isViewFromObject matches and
        // destroyItem removes.
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
