/*
 * Row holder with only a checkbox, built with long clicks off, so taps go to onItemClick and
 * touches play the press animation.
 */
package app.ui.holder;

import android.view.View;
import android.widget.CheckBox;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class CheckBoxViewHolder extends LongClickViewHolder {

    public final CheckBox checkBox;

    public CheckBoxViewHolder(View view, ItemListener listener) {
        super(view, listener, false);

        view.setOnClickListener(this);
        checkBox = view.findViewById(R.id.checkBox);
    }
}
