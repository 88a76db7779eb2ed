/*
 * A ViewPager adapter that shows one album-art page for each track in a private copy of the list,
 * loading each image with Glide and a grey album placeholder. Each page's root view also serves as
 * the pager's key object.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Track;

public class SlidingImageAdapter extends PagerAdapter {

    public Context context;
    public List<Track> items;

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public SlidingImageAdapter(Context context, List<Track> items) {
        this.context = context;
        // The list is copied, so later changes to the caller's list do not reach the pager until a
        // new adapter is built.
        this.items = new ArrayList<>(items);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes notifyDataSetChanged destroy and
        // re-create all pages rather than keep existing ones.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_sliding_image, container, false);

        final Track track = items.get(position);

        ImageView imageView = rootView.findViewById(R.id.item_sliding_image_image_view);
        Glide.with(context).load(track.albumArt).placeholder(R.drawable.icon_album_grey).into(imageView);

        container.addView(rootView, 0);
        // The inflated view is returned as the key object, which is why isViewFromObject compares
        // with equals and destroyItem casts it back to View.
        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
