/*
 * Row holder with one title that also registers itself as touch listener, so it plays the press
 * animation, unlike a bare SelectableViewHolder; taps go to onItemClick.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class TitleTouchViewHolder extends SelectableViewHolder {

    public final TextView title;

    public TitleTouchViewHolder(View view, ItemListener listener) {
        super(view, listener);

        view.setOnClickListener(this);
        title = view.findViewById(R.id.textViewTitle);

        view.setOnTouchListener(this);
    }
}
