package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class TitleSubtitleViewHolder extends LongClickViewHolder {

    public final TextView title;
    public final TextView subtitle;
    public final ImageView thumbnail;
    public final View moreButton;

    public TitleSubtitleViewHolder(View view, ItemListener listener, boolean isLongClickEnabled) {
        super(view, listener, isLongClickEnabled);

        title = view.findViewById(R.id.textViewTitle);
        subtitle = view.findViewById(R.id.textViewSubtitle);
        thumbnail = view.findViewById(R.id.imageViewThumbnail);

        moreButton = view.findViewById(R.id.imageViewMore);
        // The id is set again so SelectableViewHolder.onClick can tell this button from the row
        // and send its taps to onItemLongClick.
        moreButton.setId(R.id.imageViewMore);
        moreButton.setOnClickListener(this);
    }
}
