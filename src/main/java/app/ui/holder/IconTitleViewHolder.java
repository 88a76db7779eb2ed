/*
 * Row holder with an icon and title built directly on SelectableViewHolder, so it has no
 * long-click or touch listener; taps reach onItemClick through the inherited onClick.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class IconTitleViewHolder extends SelectableViewHolder {

    public final ImageView icon;
    public final TextView title;

    public IconTitleViewHolder(View view, ItemListener listener) {
        super(view, listener);

        view.setOnClickListener(this);
        icon = view.findViewById(R.id.imageViewIcon);
        title = view.findViewById(R.id.textViewTitle);
    }
}
