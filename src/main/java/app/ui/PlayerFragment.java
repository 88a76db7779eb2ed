/*
 * Shows the full player screen. onCreateView inflates the layout and registers this fragment as
 * the click listener for each control and as the seek bar listener. It also subscribes observers
 * to the app's LiveData for shuffle, repeat, queue, queue position, play state, progress, sleep
 * timer and progress mode, all bound to the view lifecycle. onClick routes taps by view id to
 * MediaActions calls, fragment transactions or activity changes. The seek bar and track pager send
 * user input back to playback. Public fields such as currentTrack and currentTrackId hold state
 * that the observers receiving this fragment read and update.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapter.FullTrackSliderAdapter;
import app.model.ActionRequest;
import app.model.Track;
import app.playback.MediaActions;
import app.playback.MultiTaskAdapter;
import app.playback.UiConstants;
import cast.CastDialogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Zero is both the elapsed-time progress mode and the fallback used when the progress-mode
     * preference is unset.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Each newly selected page plays the queue entry at that index. Selecting the page already
     * stored in lastPageIndex is ignored, so code that moves the pager to match playback must set
     * lastPageIndex first to avoid a second playIndex call.
     */
    public final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int page) {
            if (lastPageIndex == page)
                return;

            lastPageIndex = page;
            MediaActions.playIndex(page, true);
        }
    };
    public Context context;
    /**
     * updateProgressText and the more and artist handlers use this without a null check, so it
     * must be set before those paths run.
     */
    public Track currentTrack;
    public ImageView backgroundImage;
    public TextView queuePositionText;
    public TextView trackTitleText;
    public TextView artistText;
    public SeekBar seekBar;
    public ViewPager2 trackSliderPager;
    public FullTrackSliderAdapter trackSliderAdapter;
    public MediaRouteButton castButton;
    public TextView progressText;
    public TextView durationText;
    public long currentTrackId;
    /**
     * Set to true before every previous or next request; nothing in this class resets it.
     */
    public boolean skipRequested;
    /**
     * True from the start of a touch on the seek bar until its release. While true, progress
     * updates that do not come from the user leave the text alone, so playback ticks do not
     * overwrite the time being dragged to.
     */
    public boolean userSeeking;
    /**
     * -1 means no page has been recorded yet, so the first selection of page 0 is not ignored.
     */
    public int lastPageIndex = -1;
    public Integer progress = DEFAULT_VALUE;

    /**
     * In remaining mode, with a duration of 200000 and newProgress of 50000, the text is "-"
     * followed by formatDuration(150000).
     */
    public final void updateProgressText(final int newProgress) {
        // Mode 0 shows the elapsed time, any other mode the remaining time
        final boolean isRemainingTime = UiConstants.progressMode != 0;
        final String progress = isRemainingTime ? "-" + MediaActions.formatDuration(currentTrack.duration - newProgress, false) : MediaActions.formatDuration(newProgress, false);

        progressText.setText(progress);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // The only case skipped is a progress change that does not come from the user while a drag
        // is in progress.
        if (fromUser || !userSeeking) {
            updateProgressText(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        userSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        userSeeking = false;

        // When the media service instance exists, the seek goes through its transport controls,
        // with the int progress widened to long. Otherwise the position is stored through
        // MediaActions.setProgress.
        final MediaService service = MediaService.instance;
        if (service != null) {
            service.transportControls.seekTo((long) seekBar.getProgress());
        } else {
            MediaActions.setProgress(seekBar.getProgress(), true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Reset on every start. currentTrackId holds the id of the track last shown (PlayerObserver);
        // -1 marks that no track has been shown since then, so the views are refilled.
        currentTrackId = -1;
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This stored context is cast to Activity and AppCompatActivity in onClick, so the host
        // must be an AppCompatActivity.
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_player, container, false);

        castButton = view.findViewById(R.id.mediaRouteButton);
        // The custom dialog factory is set before setUpMediaRouteButton wires the button to the
        // cast framework.
        castButton.setDialogFactory(new CastDialogFactory());
        CastButtonFactory.setUpMediaRouteButton(castButton.getContext(), castButton);
        // The overlay takes the taps and forwards them to castButton through performClick in
        // onClick.
        final View mediaRouteButtonOverlay = view.findViewById(R.id.mediaRouteButtonOverlay);
        mediaRouteButtonOverlay.setId(R.id.mediaRouteButtonOverlay);
        mediaRouteButtonOverlay.setOnClickListener(this);

        backgroundImage = view.findViewById(R.id.imageViewBackground);
        final ImageView imageViewVolumeControl = view.findViewById(R.id.imageViewVolumeControl);
        imageViewVolumeControl.setId(R.id.imageViewVolumeControl);
        imageViewVolumeControl.setOnClickListener(this);

        final ImageView imageViewBack = view.findViewById(R.id.imageViewBack);
        imageViewBack.setId(R.id.imageViewBack);
        imageViewBack.setOnClickListener(this);

        final View imageViewMore = view.findViewById(R.id.imageViewMore);
        imageViewMore.setId(R.id.imageViewMore);
        imageViewMore.setOnClickListener(this);

        final ImageView imageViewQueue = view.findViewById(R.id.imageViewQueue);
        imageViewQueue.setId(R.id.imageViewQueue);
        imageViewQueue.setOnClickListener(this);

        final ImageView imageViewSleepTimer = view.findViewById(R.id.imageViewSleepTimer);
        imageViewSleepTimer.setId(R.id.imageViewSleepTimer);
        imageViewSleepTimer.setOnClickListener(this);

        queuePositionText = view.findViewById(R.id.textViewQueuePosition);
        trackTitleText = view.findViewById(R.id.textViewTrack);
        trackTitleText.setSelected(true);
        artistText = view.findViewById(R.id.textViewArtist);
        artistText.setSelected(true);
        artistText.setId(R.id.textViewArtist);
        artistText.setOnClickListener(this);

        progressText = view.findViewById(R.id.textViewProgress);
        progressText.setId(R.id.textViewProgress);
        progressText.setOnClickListener(this);
        durationText = view.findViewById(R.id.textViewDuration);

        // Whether this window is at least half as tall as the screen
        final boolean isTallWindow = getResources().getDisplayMetrics().heightPixels
                >= Resources.getSystem().getDisplayMetrics().heightPixels / 2;

        trackSliderPager = view.findViewById(R.id.viewPagerTrackSlider);
        trackSliderAdapter = new FullTrackSliderAdapter(isTallWindow);
        // setHasStableIds throws once the adapter has registered observers, so it has to run
        // before setAdapter.
        trackSliderAdapter.setHasStableIds(false);
        trackSliderPager.setAdapter(trackSliderAdapter);
        trackSliderPager.registerOnPageChangeCallback(pageChangeListener);
        // This cast relies on ViewPager2 holding its internal RecyclerView as its first child.
        final RecyclerView recyclerView = (RecyclerView) trackSliderPager.getChildAt(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        final ImageView shuffleImageView = view.findViewById(R.id.imageViewShuffle);
        shuffleImageView.setId(R.id.imageViewShuffle);
        shuffleImageView.setOnClickListener(this);
        final TextView textViewShuffleDot = view.findViewById(R.id.textViewShuffleDot);
        final TextView textViewSleepTimer = view.findViewById(R.id.textViewSleepTimer);
        final FloatingActionButton buttonPlayPause = view.findViewById(R.id.buttonPlayPause);
        buttonPlayPause.setId(R.id.buttonPlayPause);
        buttonPlayPause.setOnClickListener(this);
        final ImageView repeatImageView = view.findViewById(R.id.imageViewRepeat);
        repeatImageView.setId(R.id.imageViewRepeat);
        repeatImageView.setOnClickListener(this);
        final TextView textViewRepeatDot = view.findViewById(R.id.textViewRepeatDot);
        final ImageView skipPreviousImageView = view.findViewById(R.id.imageViewSkipPrevious);
        skipPreviousImageView.setId(R.id.imageViewSkipPrevious);
        skipPreviousImageView.setOnClickListener(this);
        final ImageView skipNextImageView = view.findViewById(R.id.imageViewSkipNext);
        skipNextImageView.setId(R.id.imageViewSkipNext);
        skipNextImageView.setOnClickListener(this);
        seekBar = view.findViewById(R.id.seekBarProgress);
        seekBar.setId(R.id.seekBarProgress);
        seekBar.setOnSeekBarChangeListener(this);

        // Each observer is bound to the view lifecycle owner. It stops when the view is destroyed
        // and is registered again by the next onCreateView, so observers do not pile up across
        // view recreations.
        App.instance.shuffleMode.observe(getViewLifecycleOwner(), new SleepTimerObserver(this, shuffleImageView, textViewShuffleDot));
        App.instance.repeatMode.observe(getViewLifecycleOwner(), new TaskDispatcher(repeatImageView, textViewRepeatDot, 1));
        App.instance.queue.observe(getViewLifecycleOwner(), new MultiTaskAdapter(this, 4));
        App.instance.queuePosition.observe(getViewLifecycleOwner(), new PlayerObserver(this, 0));
        App.instance.playing.observe(getViewLifecycleOwner(), new MultiTaskAdapter(buttonPlayPause, 5));
        App.instance.trackProgress.observe(getViewLifecycleOwner(), new PlayerObserver(this, 1));
        App.instance.sleepTimer.observe(getViewLifecycleOwner(), new SleepTimerObserver(this, textViewSleepTimer, imageViewSleepTimer));
        App.instance.progressMode.observe(getViewLifecycleOwner(), new PlayerObserver(this, 2));

        return view;
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        if (id == R.id.imageViewBack) {
            ((Activity) context).onBackPressed();
        } else if (id == R.id.imageViewQueue) {
            final AppCompatActivity activity = (AppCompatActivity) context;
            final QueueFragment queueFragment = new QueueFragment();
            MediaActions.switchFragment(activity.getSupportFragmentManager(), queueFragment, R.id.fragmentContainer, true);
        } else if (id == R.id.imageViewMore) {
            final Context context = this.context;

            // The context menu acts on the current track alone, with index 0 as its only selected
            // position.
            final List<Track> tracks = Collections.singletonList(currentTrack);
            final LinkedHashSet<Integer> positions = new LinkedHashSet<>(Collections.singletonList(0));

            final ActionRequest actionRequest = new ActionRequest();
            actionRequest.context = context;
            actionRequest.anchorView = v;
            actionRequest.tracks = tracks;
            actionRequest.positions = positions;
            actionRequest.fromSelection = false;
            actionRequest.sourceType = 21;
            actionRequest.items = tracks;
            MediaActions.showContextMenu(actionRequest);
        } else if (id == R.id.imageViewShuffle) {
            // Any non-zero shuffle mode switches to 0, and 0 switches to 1.
            MediaActions.applyShuffleMode(UiConstants.shuffleMode.intValue() != 0 ? 0 : 1);
        } else if (id == R.id.buttonPlayPause) {
            MediaActions.togglePlayPause();
        } else if (id == R.id.imageViewRepeat) {
            MediaActions.cycleRepeatMode();
        } else if (id == R.id.imageViewSkipPrevious) {
            // The flag is raised before the call, so it is already set when the resulting track
            // change reaches observers.
            skipRequested = true;
            MediaActions.playPrevious();
        } else if (id == R.id.imageViewSkipNext) {
            skipRequested = true;
            MediaActions.skipToNext();
        } else if (id == R.id.textViewArtist) {
            ((AppCompatActivity) context).finish();

            // The artist id is passed as a string extra for MainActivity to open that artist.
            final Intent intent = new Intent(this.context, MainActivity.class);
            intent.setAction("com.lorleto.airplayer.ACTION_ARTIST_ID");
            intent.putExtra("com.lorleto.airplayer.EXTRA_ARTIST_ID", String.valueOf(currentTrack.artist.id));
            startActivity(intent);
        } else if (id == R.id.textViewProgress) {
            // Toggle between elapsed and remaining time
            final Integer result = UiConstants.progressMode != 0 ? DEFAULT_VALUE : 1;
            final SharedPreferences preferences = App.instance.preferences;
            // Nothing is posted or written when the stored preference already equals the new mode.
            // For example, with mode 0 the result is 1, and a stored 1 ends the handler here.
            if (preferences.getInt(App.instance.getString(R.string.preference_progress_mode), DEFAULT_VALUE) == result) {
                return;
            }

            // postValue delivers the new mode to the progressMode observers on the main thread.
            App.instance.progressMode.postValue(result);
            // The assignment stores the result in UiConstants.progressMode and in the preference in
            // one step. apply writes asynchronously.
            App.instance.preferences.edit().putInt(App.instance.getString(R.string.preference_progress_mode), UiConstants.progressMode = result).apply();
        } else if (id == R.id.imageViewSleepTimer) {
            final AppCompatActivity activity = (AppCompatActivity) context;
            final SleepTimerFragment sleepTimerFragment = new SleepTimerFragment();
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // A transaction committed after the state is saved would throw, so the tap is ignored
            // then.
            if (!fragmentManager.isStateSaved()) {
                // Only add the sleep timer when it is not already shown
                final Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
                // Only an exact SleepTimerFragment class counts as already shown; a null or other
                // fragment lets a new one be added.
                if (currentFragment == null || !currentFragment.getClass().equals(SleepTimerFragment.class)) {
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.fade_in_fast, R.anim.fade_out);
                    transaction.setReorderingAllowed(true);
                    transaction.add(R.id.fragmentContainer, sleepTimerFragment, SleepTimerFragment.class.getName());
                    // Putting the transaction on the back stack lets Back remove the sleep timer
                    // again.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        } else if (id == R.id.imageViewVolumeControl) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // ADJUST_SAME combined with FLAG_SHOW_UI opens the system volume panel for music
            // without changing the volume.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        } else if (id == R.id.mediaRouteButtonOverlay) {
            castButton.performClick();
        }
    }

    /**
     * The zero-based queue position is shown one-based. Position 2 in a queue of 10 shows "3/10".
     */
    public final void updateQueueText() {
        final int position = MediaActions.getQueuePosition();
        final int size = MediaActions.getQueueSize();
        final int newPosition = position + 1;
        queuePositionText.setText(newPosition + "/" + size);
    }
}
