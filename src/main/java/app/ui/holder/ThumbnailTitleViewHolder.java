/*
 * Row holder with a thumbnail, title, subtitle and more button. Row taps go to onItemClick, taps
 * on the button go to onItemLongClick with the button view, and long clicks, when enabled, go to
 * onItemRemove.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class ThumbnailTitleViewHolder extends LongClickViewHolder {

    public final ImageView thumbnail;
    public final TextView title;
    public final TextView subtitle;
    public final View moreButton;

    public ThumbnailTitleViewHolder(View view, ItemListener listener,
                                          boolean isLongClickEnabled) {
        super(view, listener, isLongClickEnabled);

        thumbnail = view.findViewById(R.id.imageViewThumbnail);
        title = view.findViewById(R.id.textViewTitle);
        subtitle = view.findViewById(R.id.textViewSubtitle);

        // The layout must contain imageViewMore; without it findViewById returns null and setId
        // below throws NullPointerException.
        moreButton = view.findViewById(R.id.imageViewMore);
        // Setting this id is what makes SelectableViewHolder.onClick send taps on this button to
        // onItemLongClick instead of onItemClick.
        moreButton.setId(R.id.imageViewMore);
        moreButton.setOnClickListener(this);
    }
}
