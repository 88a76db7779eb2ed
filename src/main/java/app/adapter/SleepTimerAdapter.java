/*
 * Lists sleep timer options, assigned directly through timers, as title rows built with the given
 * listener; a null list shows no rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.playback.UiConstants;
import app.ui.holder.TitleTouchViewHolder;

import com.lorleto.airplayer.R;

import java.util.List;

import listener.ItemListener;
import app.model.TimerOption;

public final class SleepTimerAdapter extends BaseRecyclerAdapter {
    /**
     * getItemCount and onBindViewHolder read this directly, so after replacing it the owner has to
     * notify the adapter for the change to show.
     */
    public List<TimerOption> timers;

    public SleepTimerAdapter(Context context, ItemListener callback) {
        super(context, callback);
    }

    @Override
    public final int getItemCount() {
        return timers == null ? 0 : timers.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TitleTouchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sleep_timer, parent, false), callback);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        TitleTouchViewHolder holder = (TitleTouchViewHolder) rawHolder;
        TimerOption timer = timers.get(position);

        // Text and color are both set on every bind, so a recycled row that showed the red option
        // returns to white.
        holder.title.setText(timer.label);
        // A minutes value of -1 marks the option that is shown in red.
        holder.title.setTextColor(timer.minutes == -1 ? UiConstants.RED_700_COLOR : UiConstants.WHITE_COLOR);
    }
}
