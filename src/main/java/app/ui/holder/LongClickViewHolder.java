/*
 * Base holder that adds an optional long click and the press animation to SelectableViewHolder; a
 * long click reports the row's adapter position to onItemRemove.
 */
package app.ui.holder;

import android.view.View;

import listener.ItemListener;

public class LongClickViewHolder extends SelectableViewHolder
        implements View.OnLongClickListener {

    public LongClickViewHolder(View view, ItemListener listener,
                        boolean isLongClickEnabled) {
        super(view, listener);

        view.setOnClickListener(this);

        if (isLongClickEnabled)
            view.setOnLongClickListener(this);

        view.setOnTouchListener(this);
    }

    @Override
    public final boolean onLongClick(View view) {
        int pos = getAdapterPosition();
        // A negative position means the holder is not bound to a row; the long click is still
        // consumed but ignored.
        if (pos < 0)
            return true;

        if (listener != null)
            listener.onItemRemove(pos);

        return true;
    }
}
