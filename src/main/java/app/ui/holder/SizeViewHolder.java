package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class SizeViewHolder extends LongClickViewHolder {

    public final TextView size;
    public final TextView title;
    public final View moreButton;

    public SizeViewHolder(View view, ItemListener listener, boolean isLongClickEnabled) {
        super(view, listener, isLongClickEnabled);

        size = view.findViewById(R.id.textViewSize);
        title = view.findViewById(R.id.textViewTitle);

        moreButton = view.findViewById(R.id.imageViewMore);
        // The id is reassigned so onClick sends taps on this button to onItemLongClick rather than
        // onItemClick.
        moreButton.setId(R.id.imageViewMore);
        moreButton.setOnClickListener(this);
    }
}
