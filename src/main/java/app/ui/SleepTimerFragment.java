/*
 * Lists sleep timer choices, acts on the shared countdown when one is tapped, then closes the
 * screen through the back action. A tapped option can start, replace or stop the countdown.
 * onCreateView builds the options and puts a stop entry first only when MediaActions already holds
 * a timer. It also subscribes to App.instance.sleepTimer for the stop-audio label. onItemClick
 * reads the tapped option's minutes and acts on them through MediaActions, and tapping the
 * background or the close icon also goes back.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.adapter.SleepTimerAdapter;
import app.diff.OptionDiffCallback;
import app.model.SleepTimer;
import app.model.TimerOption;
import app.playback.MediaActions;
import app.playback.SleepTimerObserver;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import listener.ItemListener;

public class SleepTimerFragment
        extends Fragment
        implements View.OnClickListener, ItemListener {

    public Context context;
    public SleepTimerAdapter adapter;
    public TextView stopAudioLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sleep_timer, container, false);

        // The root view takes R.id.view so that a tap outside the list reaches onClick and closes
        // the screen, just like the close icon.
        view.setId(R.id.view);
        view.setOnClickListener(this);

        ImageView close = view.findViewById(R.id.imageViewClose);
        close.setId(R.id.imageViewClose);
        close.setOnClickListener(this);

        adapter = new SleepTimerAdapter(context, this);
        adapter.setHasStableIds(true);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setHasFixedSize(true);

        stopAudioLabel = view.findViewById(R.id.textViewStopAudio);

        // The options are rebuilt each time the view is created, so whether the stop entry appears
        // depends on whether MediaActions held a timer at that moment.
        ArrayList<TimerOption> timers = new ArrayList<>();

        if(MediaActions.getSleepTimer() != null) {
            // Minutes of -1 mark the stop entry; onItemClick checks for that value, not for the
            // label.
            timers.add(new TimerOption(-1, getString(R.string.stop)));
        }
        timers.add(new TimerOption( 5, getString(R.string.five_minutes)));
        timers.add(new TimerOption( 10, getString(R.string.ten_minutes)));
        timers.add(new TimerOption( 15, getString(R.string.fifteen_minutes)));
        timers.add(new TimerOption( 30, getString(R.string.thirty_minutes)));
        timers.add(new TimerOption( 45, getString(R.string.forty_five_minutes)));
        timers.add(new TimerOption( 60, getString(R.string.sixty_minutes)));
        // Zero minutes stands for the end-of-track option and goes through onItemClick like any
        // other length, which gives a countdown of TimeUnit.MINUTES.toMillis(0) = 0 ms.
        timers.add(new TimerOption( 0, getString(R.string.end_of_track)));
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new OptionDiffCallback(adapter.timers, timers));
        adapter.timers = timers;
        result.dispatchUpdatesTo(adapter);

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and a
        // recreated view subscribes again. It is given the label's starting text color.
        App.instance.sleepTimer.observe(
                getViewLifecycleOwner(),
                new SleepTimerObserver(this, stopAudioLabel.getCurrentTextColor()));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageViewClose:
            case R.id.view:
                ((Activity) context).onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        int minutes = adapter.timers.get(position).minutes;
        SleepTimer sleepTimer;
        // For any length other than -1, a running countdown is cancelled first so the old one does
        // not keep going alongside the new one. A new timer of minutes × 60000 ms is then started
        // and registered; for example, 15 becomes 900000 ms.
        if(minutes == -1) {
            MediaActions.cancelSleepTimer();
            MediaActions
                    .showSnackbar(context, getString(R.string.sleep_timer_stopped))
                    .show();
        } else {
            CountDownTimer currentTimer = MediaActions.getSleepTimer();
            if (currentTimer != null) {
                currentTimer.cancel();
            }
            sleepTimer = new SleepTimer(TimeUnit.MINUTES.toMillis(minutes));
            sleepTimer.start();
            MediaActions.setSleepTimer(sleepTimer);
            MediaActions
                    .showSnackbar(context, getString(R.string.sleep_timer_started))
                    .show();
        }
        ((Activity) context).onBackPressed();
    }

    @Override
    public void onActionEvent(int action, Object data) {}

    @Override
    public void onItemRemove(int position) {}

    @Override
    public void onItemLongClick(View view, int position) {}
}
