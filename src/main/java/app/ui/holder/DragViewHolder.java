/*
 * Row holder for reorderable lists that wires a more button and a drag handle when the layout has
 * them. Taps on the more button go through the inherited onClick to onItemLongClick. Touches on
 * the handle reach the onTouch override here, which reports a drag to the listener. Touches on the
 * row itself go to the inherited press animation instead.
 */
package app.ui.holder;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorleto.airplayer.R;
import com.google.android.material.imageview.ShapeableImageView;

import app.playback.UiConstants;
import listener.ItemListener;

public final class DragViewHolder extends LongClickViewHolder {

    public final TextView title;
    public final TextView subtitle;
    public ShapeableImageView thumbnail;

    public final View moreButton;
    public final View dragHandle;
    public TextView thumbnailLabel;

    public DragViewHolder(View view, ItemListener listener,
                                boolean isLongClickEnabled) {
        super(view, listener, isLongClickEnabled);

        thumbnailLabel = view.findViewById(R.id.textViewThumbnail);
        thumbnail = view.findViewById(R.id.imageViewThumbnail);
        title = view.findViewById(R.id.textViewTitle);
        subtitle = view.findViewById(R.id.textViewSubtitle);

        moreButton = view.findViewById(R.id.imageViewMore);
        // Either view may be missing from the layout; a missing one is left null and gets no
        // listener.
        if (moreButton != null) {
            moreButton.setId(R.id.imageViewMore);
            moreButton.setOnClickListener(this);
        }

        dragHandle = view.findViewById(R.id.imageViewDrag);
        if (dragHandle != null) {
            dragHandle.setId(R.id.imageViewDrag);
            dragHandle.setOnTouchListener(this);
        }

        // The row itself keeps the press animation; only the drag handle starts a drag.
        view.setOnTouchListener((v, event) -> super.onTouch(v, event));
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the event, so with no listener the handle swallows touches and
        // nothing else happens.
        if (listener == null)
            return true;

        if (view.getId() == R.id.imageViewDrag
                && (event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_DOWN)) {
            // The row is tinted and onActionEvent(1) is called on ACTION_DOWN and again on every
            // ACTION_MOVE.
            itemView.setBackgroundColor(UiConstants.WHITE_TRANSPARENT_COLOR);
            listener.onActionEvent(1, this);
        }

        // Every event on the handle is consumed, whether or not a drag was reported.
        return true;
    }
}
