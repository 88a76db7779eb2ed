package app.ui.holder;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;

import listener.ItemListener;

/**
 * Base holder for rows. Taps go to the listener, and onTouch plays a scale-down and scale-up press
 * animation.
 */
public class SelectableViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnTouchListener {

    public final ItemListener listener;
    public View selectedMarker;

    public SelectableViewHolder(View view, ItemListener listener) {
        super(view);

        this.listener = listener;

        selectedMarker = view.findViewById(R.id.viewSelectedMarker);

        view.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        // A negative result from getAdapterPosition() drops the click, so the listener never sees
        // a negative position.
        int pos = getAdapterPosition();
        if (pos < 0)
            return;

        if (listener != null) {
            // Only a view that carries the imageViewMore id goes to onItemLongClick. Any other view
            // counts as a tap on the whole row.
            if (view.getId() == R.id.imageViewMore)
                listener.onItemLongClick(view, pos);
            else
                listener.onItemClick(pos);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Animation anim = AnimationUtils.loadAnimation(
                    view.getContext(), R.anim.scale_down);
            // Fill-after holds the scaled-down size until ACTION_UP or ACTION_MOVE starts
            // scale_up.
            anim.setFillAfter(true);
            view.startAnimation(anim);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            Animation anim = AnimationUtils.loadAnimation(
                    view.getContext(), R.anim.scale_up);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }

        // Returning false leaves the event unconsumed, so click and long-click handling still
        // runs.
        return false;
    }
}
