/*
 * Plain holder that only looks up the thumbnail image; it registers no listeners, so clicks and
 * touches are left to the view itself.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;

public final class ThumbnailViewHolder extends RecyclerView.ViewHolder {

    public final ImageView thumbnail;

    public ThumbnailViewHolder(View view) {
        super(view);

        thumbnail = view.findViewById(R.id.imageViewThumbnail);
    }
}
