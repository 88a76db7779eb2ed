/*
 * Row holder with an image, title and subtitle, built with long clicks off, so a tap goes to
 * onItemClick and a touch plays the inherited press animation.
 */
package app.ui.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

public final class ImageTitleViewHolder extends LongClickViewHolder {

    public final ImageView thumbnail;
    public final TextView title;
    public final TextView subtitle;

    public ImageTitleViewHolder(View view, ItemListener listener) {
        super(view, listener, false);

        view.setOnClickListener(this);

        thumbnail = view.findViewById(R.id.imageView);
        title = view.findViewById(R.id.textViewTitle);
        subtitle = view.findViewById(R.id.textViewSubtitle);
    }
}
