/*
 * Row holder with title and size text whose row is made neither clickable nor long-clickable.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class TitleSizeViewHolder extends SelectableViewHolder {

    public final TextView title;
    public final TextView size;

    public TitleSizeViewHolder(View view, ItemListener listener) {
        super(view, listener);

        title = view.findViewById(R.id.textViewTitle);
        size = view.findViewById(R.id.textViewSize);

        // The superclass's setOnClickListener turns clickable on, so these calls must come after
        // super().
        view.setClickable(false);
        view.setLongClickable(false);
    }
}
