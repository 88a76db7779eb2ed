/*
 * Row holder with a checkbox, title and subtitle, built with long clicks off: taps reach
 * onItemClick through the inherited onClick, and touches still play the press animation.
 */
package app.ui.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class CheckBoxTitleViewHolder extends LongClickViewHolder {

    public final CheckBox checkBox;
    public final TextView title;
    public final TextView subtitle;

    public CheckBoxTitleViewHolder(View view, ItemListener listener) {
        super(view, listener, false);

        view.setOnClickListener(this);
        checkBox = view.findViewById(R.id.checkBox);
        title = view.findViewById(R.id.textViewTitle);
        subtitle = view.findViewById(R.id.textViewSubtitle);
    }
}
