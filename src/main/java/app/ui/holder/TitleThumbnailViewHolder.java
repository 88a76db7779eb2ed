package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class TitleThumbnailViewHolder extends LongClickViewHolder {

    public final TextView title;
    public final TextView thumbnailLabel;
    public final View moreButton;

    public TitleThumbnailViewHolder(View view, ItemListener listener,
                                          boolean isLongClickEnabled) {
        super(view, listener, isLongClickEnabled);

        title = view.findViewById(R.id.textViewTitle);
        thumbnailLabel = view.findViewById(R.id.textViewThumbnail);

        moreButton = view.findViewById(R.id.imageViewMore);
        // The imageViewMore id makes SelectableViewHolder.onClick call onItemLongClick for this
        // button. Without a listener, taps on it do nothing.
        moreButton.setId(R.id.imageViewMore);
        moreButton.setOnClickListener(this);
    }
}
