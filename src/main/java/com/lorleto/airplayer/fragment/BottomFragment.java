/*
 * Mini player bar at the bottom of the screen: a cast button, a play/pause button, a read-only
 * progress bar and a ViewPager2 that slides through the queued tracks. onCreateView wires the
 * views and observes the App's queue, position, playing, progress and palette LiveData with the
 * view's lifecycle owner, so updates stop when the view is destroyed. Swiping to another page
 * plays that queue index, and a tap on the bar or a page opens PlayerActivity. The background
 * palette colour survives recreation through the saved instance state.
 */
package com.lorleto.airplayer.fragment;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.PlayerActivity;
import com.google.android.gms.cast.framework.CastButtonFactory;

import app.adapter.TrackSliderAdapter;
import app.compat.DispatchingCallback;
import app.library.TaskRunner;
import app.playback.MediaActions;
import app.playback.MultiTaskAdapter;
import app.ui.ActionCallback;
import app.ui.NowPlayingUpdater;
import app.ui.QueueFragment;
import app.ui.TaskDispatcher;

import cast.CastDialogFactory;

import listener.ItemListener;

public class BottomFragment extends Fragment implements View.OnClickListener, ItemListener {
    /**
     * Set in onAttach and cast to AppCompatActivity when opening screens, so the host must be an
     * AppCompatActivity.
     */
    public Context context;
    public ArgbEvaluator colourEvaluator;
    /**
     * Null until restored in onCreate; onCreateView replaces null with the layout's background
     * colour.
     */
    public Integer paletteColour;
    public TrackSliderAdapter trackAdapter;
    public int defaultBackgroundColour;
    public static final int defaultIndex = 0;
    /**
     * Last page index acted on by pageChangeListener; starts at 0.
     */
    public int currentPage;
    public ImageView imageViewThumbnail;
    public ImageView imageViewPlayPause;
    public MediaRouteButton mediaRouteButton;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_bottom, container, false);

        mediaRouteButton = view.findViewById(R.id.mediaRouteButton);
        TaskRunner taskRunner = MediaActions.albumArtQueue;
        // The cast dialog factory must be set before the framework wires the button.
        mediaRouteButton.setDialogFactory(new CastDialogFactory());
        CastButtonFactory.setUpMediaRouteButton(mediaRouteButton.getContext(), mediaRouteButton);
        // The layout root's background must be a plain colour, or this cast throws
        // ClassCastException.
        defaultBackgroundColour = ((ColorDrawable) view.getBackground()).getColor();
        View imageOverlay = view.findViewById(R.id.mediaRouteButtonOverlay);
        imageOverlay.setId(R.id.mediaRouteButtonOverlay);
        // The overlay catches taps and onClick forwards them to the route button with
        // performClick.
        imageOverlay.setOnClickListener(this);
        View viewOverlay = view.findViewById(R.id.viewOverlay);
        viewOverlay.setId(R.id.viewOverlay);
        viewOverlay.setOnClickListener(this);
        imageViewThumbnail = view.findViewById(R.id.imageViewThumbnail);
        SeekBar seekBarProgress = view.findViewById(R.id.seekBarProgress);
        seekBarProgress.setId(R.id.seekBarProgress);
        // Disabled so the bar only shows progress; the trackProgress observer moves it.
        seekBarProgress.setEnabled(false);

        trackAdapter = new TrackSliderAdapter(this);
        trackAdapter.setHasStableIds(false);
        final ViewPager2 viewPagerTrackSlider = view.findViewById(R.id.viewPagerTrackSlider);
        viewPagerTrackSlider.setPageTransformer(new BottomPageTransformer());
        viewPagerTrackSlider.setAdapter(trackAdapter);
        viewPagerTrackSlider.registerOnPageChangeCallback(pageChangeListener);
        // The first child of a ViewPager2 is its internal RecyclerView; nested scrolling is turned
        // off so it doesn't scroll together with a scrolling parent.
        final RecyclerView child = (RecyclerView) viewPagerTrackSlider.getChildAt(0);
        child.setId(R.id.viewChild);
        child.setNestedScrollingEnabled(false);
        child.setHasFixedSize(true);

        imageViewPlayPause = view.findViewById(R.id.imageViewPlayPause);
        imageViewPlayPause.setId(R.id.imageViewPlayPause);
        imageViewPlayPause.setOnClickListener(this);

        // Use the saved palette colour, or the layout's background colour if there is none
        paletteColour = paletteColour == null ? defaultBackgroundColour : paletteColour;
        view.setBackgroundColor(paletteColour);

        // Observers are bound to the view lifecycle, so they detach with the view and are added
        // again when it is recreated.
        App.instance.queue.observe(getViewLifecycleOwner(), new ActionCallback(this, view, viewPagerTrackSlider, 1));
        App.instance.queuePosition.observe(getViewLifecycleOwner(), new NowPlayingUpdater(this, viewPagerTrackSlider, seekBarProgress, view));
        App.instance.playing.observe(getViewLifecycleOwner(), new DispatchingCallback(this, 4));
        App.instance.trackProgress.observe(getViewLifecycleOwner(), new MultiTaskAdapter(seekBarProgress, 3));
        App.instance.paletteResult.observe(getViewLifecycleOwner(), new TaskDispatcher(this, view, 0));

        return view;
    }

    /**
     * The new activity fades in while this one stays still; PlayerActivity.finish plays the
     * reverse fade.
     */
    public final void openPlayer() {
        startActivity(new Intent(context, PlayerActivity.class));
        ((AppCompatActivity) context).overridePendingTransition(R.anim.fade_in_fast, R.anim.none);
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onClick(final View v) {
        // Views are matched by id: queue opens the queue screen, play/pause toggles playback, the
        // overlay opens the player, and the route overlay clicks the cast button.
        final int id = v.getId();
        if (id == R.id.imageViewQueue) {
            MediaActions.showFragment((AppCompatActivity) context, new QueueFragment());
        } else if (id == R.id.imageViewPlayPause) {
            MediaActions.togglePlayPause();
        } else if (id == R.id.viewOverlay) {
            openPlayer();
        } else if (id == R.id.mediaRouteButtonOverlay) {
            mediaRouteButton.performClick();
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colourEvaluator = new ArgbEvaluator();
        if (savedInstanceState != null) {
            // A restored colour takes the place of the layout default in onCreateView.
            paletteColour = savedInstanceState.getInt("KEY_PALETTE_COLOUR");
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        // Stored under the key that onCreate reads back.
        savedInstanceState.putInt("KEY_PALETTE_COLOUR", paletteColour);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fades the page's left and right halves as pages slide; CENTER_PAGE_SCALE is the lowest alpha
     * the visible half reaches. At position 0.3 the left half has alpha max(0.75, 0.7) = 0.75 and
     * the right half shifts left by 0.3 of the width. At -0.2 the left half is hidden, the right
     * has alpha 0.8 and elevation -1 sends the page underneath. At 0 or ±1 and beyond, both halves
     * are reset.
     */
    public final class BottomPageTransformer implements ViewPager2.PageTransformer {
        private static final float CENTER_PAGE_SCALE = 0.75f;

        @Override
        public void transformPage(@NonNull final View page, final float position) {
            final int pageWidth = page.getWidth();
            final View leftView = page.findViewById(R.id.view_left);
            final View rightView = page.findViewById(R.id.view_right);
            if (0 < position && position < 1) {
                leftView.setAlpha(Math.max(CENTER_PAGE_SCALE, 1 - position));
                rightView.setAlpha(1);
                rightView.setTranslationX(-pageWidth * position);
                page.setElevation(0);
                page.setScaleX(1);
                page.setScaleY(1);
            } else if (-1 < position && position < 0) {
                leftView.setAlpha(0);
                rightView.setAlpha(Math.max(CENTER_PAGE_SCALE, 1 + position));
                rightView.setTranslationX(0);
                page.setElevation(-1f);
                page.setScaleX(1);
                page.setScaleY(1);
            } else {
                leftView.setAlpha(1);
                rightView.setAlpha(1);
                rightView.setTranslationX(0);
            }
        }
    }

    /**
     * The play call is skipped when the selected page equals currentPage. Example: with
     * currentPage 2, selecting page 3 stores 3 and calls playIndex(3, true), and selecting 3 again
     * does nothing.
     */
    public final ViewPager2.OnPageChangeCallback pageChangeListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public final void onPageSelected(int position) {
            if (currentPage != position) {
                currentPage = position;
                MediaActions.playIndex(position, true);
            }
        }
    };

    @Override
    public final void onItemRemove(int position) {
    }

    /**
     * A tap on a slider page opens the player, like a tap on the overlay.
     */
    @Override
    public final void onItemClick(int position) {
        openPlayer();
    }

    @Override
    public final void onItemLongClick(View view, int position) {
    }

    @Override
    public final void onActionEvent(int position, Object item) {
    }
}
