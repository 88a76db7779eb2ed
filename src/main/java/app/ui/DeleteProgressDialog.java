/*
 * Deletes a list of tracks on a worker pool while showing a horizontal progress dialog.
 * newInstance must run first: it fills the static tracks, progress, total and executor that the
 * fragment and the shared progressListener use. onStart submits one TrackDeleter per track. Each
 * one reports back through progressListener, which counts completions under the class lock and
 * dismisses the dialog on the main thread once the count reaches total. The Cancel button shuts
 * the pool down and lowers total to the tasks already finished or running.
 */
package app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import callback.Marker;
import app.model.Track;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.task.TrackDeleter;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeleteProgressDialog extends DialogFragment
{
    public static Context context;
    /**
     * Set when the tracks are submitted and kept in the saved state, so a recreated fragment does
     * not submit them a second time.
     */
    public boolean started;
    /**
     * True after Cancel; restored after recreation so the cancelling message and the disabled
     * button come back.
     */
    public boolean stopping;
    public static ProgressDialog progressDialog;
    public static ThreadPoolExecutor executor;
    public static List<Track> tracks = new ArrayList<>();
    /**
     * progress and total are read and written under the DeleteProgressDialog class lock, the same
     * lock the static synchronized getProgress takes.
     */
    public static int progress;
    public static int total;
    /**
     * Main-thread handler: completions arrive on worker threads, so the dismiss is posted here.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    public static Marker progressListener = new Marker()
    {
        @Override
        public void onComplete()
        {
            synchronized(DeleteProgressDialog.class)
            {
                // Read and written under one lock, so two workers finishing at once both count.
                int nextProgress = getProgress() + 1;
                progress = nextProgress;
            }

            try
            {
                // Called from a worker thread. Any exception here, such as progressDialog still
                // being null before onCreateDialog, is ignored so counting and dismissal still go
                // ahead.
                progressDialog.setProgress(getProgress());
            }
            catch(Exception e)
            {

            }

            int currentProgress = getProgress();
            int currentTotal;

            synchronized(DeleteProgressDialog.class)
            {
                currentTotal = total;
            }

            // Uses >= rather than == because Cancel can lower total, and completions may still
            // arrive after the new total is reached.
            if(currentProgress >= currentTotal)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            progressDialog.dismiss();
                        }
                        catch(Exception e)
                        {

                        }
                    }
                });
            }
        }
    };

    public static DeleteProgressDialog newInstance(List<Track> arg)
    {
        // Copied into a new list, so later changes to the caller's list do not alter this run.
        tracks = new ArrayList<>(arg);

        synchronized(DeleteProgressDialog.class)
        {
            progress = 0;
        }

        int size = tracks.size();

        synchronized(DeleteProgressDialog.class)
        {
            total = size;
        }

        int workerCount = PlaybackHelper.getWorkerCount();
        // A fixed pool of workerCount threads with an unbounded queue: with 3 workers and 10
        // tracks, 3 deletions run at once and 7 wait.
        executor = new ThreadPoolExecutor(workerCount, workerCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        return new DeleteProgressDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(App.instance.getString(R.string.deleting_tracks_capital));
        // Back and outside touches are ignored, which leaves the Cancel button as the user's
        // control.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The message depends on stopping, so a dialog rebuilt after Cancel still reads as
        // cancelling.
        progressDialog.setMessage(stopping ? App.instance.getString(R.string.cancelling_capital_dots) : App.instance.getString(R.string.in_progress_capital_dots));
        // Added with a null listener so the button exists; onStart replaces its click handler,
        // which keeps the dialog open after Cancel is pressed.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, App.instance.getString(R.string.cancel_capital), (DialogInterface.OnClickListener) null);

        return progressDialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(!started)
        {
            started = true;

            for(Track track : tracks)
            {
                // One task per track; each TrackDeleter also receives the executor and the shared
                // progress listener.
                executor.execute(new TrackDeleter(executor, App.instance, track, progressListener));
            }
        }

        // The max and the current count are set on every start, so a recreated dialog shows the
        // progress reached so far.
        progressDialog.setMax(tracks.size());
        progressDialog.setProgress(getProgress());
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stopping = true;
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                progressDialog.setMessage(App.instance.getString(R.string.cancelling_capital_dots));
                // shutdown makes the pool refuse any further tasks.
                executor.shutdown();

                synchronized(DeleteProgressDialog.class)
                {
                    // Example: with 10 tracks and 4 workers, if Cancel comes after 3 completions
                    // with 4 tasks running, total becomes 3 + 4 = 7 and the dialog closes at the
                    // 7th completion.
                    total = (int) executor.getCompletedTaskCount() + executor.getActiveCount();
                }
            }
        });

        if(stopping)
        {
            // Reapplied because onStart runs again after recreation, and the button would
            // otherwise be enabled again.
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    public static synchronized int getProgress()
    {
        return progress;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first: a dismissed dialog is still created, and its views need the context.
        context = getContext();

        if(!Connectivity.isGranted())
        {
            dismiss();
            return;
        }

        if(savedInstanceState != null)
        {
            // Restoring started prevents the tracks from being submitted again to the static
            // executor, which outlives the fragment.
            started = savedInstanceState.getBoolean("KEY_STARTED");
            stopping = savedInstanceState.getBoolean("KEY_STOPPING");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_STARTED", started);
        outState.putBoolean("KEY_STOPPING", stopping);
    }
}
