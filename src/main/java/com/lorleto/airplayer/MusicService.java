/*
 * Runs audio playback as a media browser service, driving either a local MediaPlayer or a cast
 * session's RemoteMediaClient, depending on settings.castConnected. play() either prepares the
 * current queue track on playbackExecutor through TrackPreparer, or resumes an existing one.
 * Playback then goes through onPrepared, resume() and startPlayback(). Those steps claim audio
 * focus, activate the media session, register the noisy-audio receiver and start a 100 ms progress
 * loop. Every state change is sampled here and applied to the media session on stateExecutor by
 * PlaybackStateUpdater. The foreground notification is built from currentTrack, and album art
 * loading and a rate monitor decide when it is posted. pause(), releasePlayer() and shutdown()
 * undo these steps, saving the position into settings.
 */
package com.lorleto.airplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lorleto.airplayer.activity.MainActivity;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import util.TextHelper;
import app.player.AppSettings;
import app.player.CastSessionListener;
import app.player.PlaybackPositionTask;
import app.model.Track;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds its player, audio effects and running instance in static fields, so they outlive one
 * service object and are reached from elsewhere through MusicService.instance.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /**
     * Set in onCreate and used as the Glide and notification context; getInstance() also fills it
     * when it is still null.
     */
    public static MusicService instance;
    /**
     * One player shared by every method here; onPrepared may replace it with the player the
     * callback reports.
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    public static Equalizer equalizer;
    public static BassBoost bassBoost;
    public static Virtualizer virtualizer;
    /**
     * Broadcast PendingIntent aimed at MediaButtonReceiver, handed to the media session in
     * onCreate.
     */
    public PendingIntent mediaButtonReceiver;
    public PendingIntent stopIntent;
    public NotificationCompat.Builder notificationBuilder;
    public NotificationCompat.Action playAction;
    public NotificationCompat.Action pauseAction;
    public NotificationCompat.Action previousAction;
    public NotificationCompat.Action nextAction;
    public NotificationCompat.Action closeAction;
    public PendingIntent contentIntent;
    /**
     * True between a first skip-next tap and either the delayed skip firing or clearTapRunnable
     * clearing it; while set, a second skip or a pause means "previous track".
     */
    public boolean doubleTapPending;

    /**
     * Set only on a transient focus loss while the player was playing; the next focus gain resumes
     * local playback once and clears it.
     */
    public boolean resumeOnFocus;
    /**
     * Asks onPrepared to pause right after preparing. When casting, it also makes the cast start
     * paused.
     */
    public boolean pendingPause;
    public AppSettings settings = AppSettings.getInstance();

    public PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * Last state written by PlaybackStateUpdater; seek() reposts it so the session picks up the
     * new position without changing state.
     */
    public int playbackState;

    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public MediaSessionCompat mediaSession;
    public NotificationManager notificationManager;

    public SessionManagerListener castListener;

    /**
     * Returned by onBind for binds that do not carry the media browser action.
     */
    public final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
    }

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single-thread executors: tracks are prepared one at a time off the main thread, and playback
     * states reach the session in the order they were posted.
     */
    public ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();
    public ExecutorService stateExecutor = Executors.newSingleThreadExecutor();
    /**
     * One TrackPreparer reused for every track; the executor calls its run() directly, so it is
     * never started as a thread.
     */
    public TrackPreparer trackPreparer = new TrackPreparer();

    /**
     * Created without a looper, so it posts to the looper of the thread that builds the service.
     * The album art loader, rate monitor and poster are posted here as plain Runnables, so they
     * run on that thread and not as new threads.
     */
    public Handler notificationHandler = new Handler();

    public AlbumArtLoader albumArtLoader = new AlbumArtLoader();
    /**
     * Loads currentTrack.albumArt as a bitmap and sets it as the notification's large icon, then
     * rebuilds the notification and asks the rate monitor to post it. If loading fails, it uses
     * the grey album placeholder instead, so a notification is still posted.
     */
    public class AlbumArtLoader extends Thread {

        @Override
        public void run() {
            super.run();

            Glide.with(instance)
                    .asBitmap()
                    .load(currentTrack.albumArt)
                    .into(new SimpleTarget<Bitmap>() {

                        @SuppressLint("RestrictedApi")
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Each successful load rebuilds the notification from the current
                            // builder, so the play/pause slot set by refreshNotification just
                            // before this is carried into it.
                            notificationBuilder.setLargeIcon(resource);
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notification = notificationBuilder.build();

                            startNotificationCheck(MusicService.this);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            //Fall back to the placeholder artwork
                            Glide.with(instance)
                                    .asBitmap()
                                    .load(R.drawable.icon_album_grey_large)
                                    .into(new SimpleTarget<Bitmap>() {

                                        @SuppressLint("RestrictedApi")
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            notificationBuilder.setLargeIcon(resource);
                                            notificationBuilder.setWhen(System.currentTimeMillis());
                                            notification = notificationBuilder.build();

                                            startNotificationCheck(MusicService.this);
                                        }

                                    });
                        }
                    });

        }
    }

    /**
     * Posts the current notification and throttles bursts: each run records a timestamp, and if
     * the newest and oldest recorded runs are within 1000 ms, it schedules one more post 500 ms
     * later so the final state still shows. Example: runs at 0 ms and 300 ms give a gap of 300, so
     * the poster is queued for 800 ms; runs at 0 and 2000 give 2000, so nothing is queued.
     */
    public NotificationRateMonitor rateMonitor = new NotificationRateMonitor();
    /**
     * Holds at most four timestamps after each run; the fifth entry pushes out the oldest one, so
     * the burst check spans the last five requests.
     */
    public List<Long> notificationTimestamps = new ArrayList();
    public Notification notification;
    public class NotificationRateMonitor extends Thread {
        @Override
        public void run() {
            super.run();

            // Skips everything, including recording a timestamp, until a notification has been
            // built, and again after releasePlayer clears it.
            if(notification != null) {
                showForegroundNotification();
                notificationTimestamps.add(System.currentTimeMillis());

                if (notificationTimestamps.size() >= 2) {

                    //Request in rapid succession, post again shortly
                    if (notificationTimestamps.get(notificationTimestamps.size() - 1) - notificationTimestamps.get(0) <= 1000) {
                        // Removing the queued post first means a burst leaves only one delayed
                        // post pending, always 500 ms after the latest request.
                        notificationHandler.removeCallbacks(notificationPoster);
                        notificationHandler.postDelayed(notificationPoster, 500);
                    }

                    //Enough data, discard older timestamps
                    if (notificationTimestamps.size() >= 5) {
                        notificationTimestamps.remove(0);
                    }
                }
            }
        }
    }

    /**
     * The delayed repost queued by the rate monitor; it posts the current notification without
     * recording a timestamp.
     */
    public NotificationPoster notificationPoster = new NotificationPoster();
    public class NotificationPoster extends Thread {
        @Override
        public void run() {
            super.run();
            showForegroundNotification();
        }
    }

    public IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    public MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

    public Track currentTrack;

    public Handler progressHandler = new Handler();
    /**
     * Every 100 ms while playing, it saves the position into settings and republishes
     * STATE_PLAYING with it. It reschedules itself unconditionally, even when nothing is playing,
     * so only removeCallbacks on progressHandler stops the loop.
     */
    public Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // A cast that is playing takes precedence over the local player. The isPlaying call is
            // guarded because it can throw when the player is in a bad state.
            if(PlaybackHelper.isCastPlaying()) {
                settings.setSeekProgress(getPlaybackPosition());
                postPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            } else if (mediaPlayer != null) {
                try {

                    if(mediaPlayer.isPlaying()) {
                        settings.setSeekProgress(getPlaybackPosition());
                        postPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    }

                } catch (Exception ignored) {}
            }

            //Repeat the progress update
            progressHandler.postDelayed(progressUpdater, 100);
        }
    };

    public Handler tapHandler = new Handler();
    /**
     * Runs 600 ms after a single skip-next tap that was not followed by a second one; it clears
     * the pending flag and skips forward.
     */
    public Runnable skipNextRunnable = new Runnable() {
        @Override
        public void run() {
            doubleTapPending = false;
            postPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
            PlaybackHelper.playNext();
        }
    };

    /**
     * Ends the "treat taps as repeated" window that a double tap opens, so the next skip-next is
     * again a single tap.
     */
    public Runnable clearTapRunnable = new Runnable() {
        @Override
        public void run() {
            doubleTapPending = false;
        }
    };

    /**
     * Reacts to focus changes only on the local player's volume and play state. Pausing and
     * resuming is skipped while casting, because the cast device plays on without local focus.
     */
    public AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Volume is restored on every gain, which undoes a duck at 0.2 even when
                    // playback does not resume.
                    mediaPlayer.setVolume(1.0f , 1.0f);
                    if (!mediaPlayer.isPlaying() && resumeOnFocus){

                        resumeOnFocus = false;
                        if(!settings.castConnected) {
                            play();
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if(mediaPlayer.isPlaying()) {
                        // Ducking lowers the volume to 20% and leaves playback running. The volume
                        // is set back to full on the AUDIOFOCUS_GAIN path, whether or not it
                        // resumes.
                        mediaPlayer.setVolume(0.2f,0.2f);
                    }
                    break;

                // Permanent loss pauses but never sets resumeOnFocus, so a later gain does not
                // restart playback.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if(!settings.castConnected) {
                        pause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Only playback that the loss interrupts resumes on the gain.
                    resumeOnFocus = mediaPlayer.isPlaying();

                    if(!settings.castConnected) {
                        pause();
                    }
                    break;
            }
        }
    };

    /**
     * Sets up, in order: the instance, the player wake lock, the audio effects, the notification
     * channel and actions, the focus request, the media session and the cast listener. Later calls
     * depend on these fields, such as postPlaybackState on playbackStateBuilder and mediaSession,
     * and requestAudioFocus on focusRequest.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        //Close any audio effect control session for this player
        Intent closeAudioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        closeAudioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer.getAudioSessionId());
        closeAudioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, this.getPackageName());
        // Tells audio effect control panels that this player's audio session is closed.
        sendBroadcast(closeAudioEffectsIntent);

        //Add an equalizer
        if (equalizer != null) {
            try {
                equalizer.release();
            } catch (Exception ignored) {}
        }

        try {
            // Priority 0 on the player's audio session. Any failure, such as an unsupported
            // effect, is swallowed and leaves the effect unset or partly set.
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());

            //Apply user-set values immediately
            equalizer.setEnabled(settings.equalizerEnabled);
            // Only presets the device reports are applied. For example, with 5 presets, stored
            // values 0 to 4 are used and 5 is ignored.
            if (settings.equalizerPreset < equalizer.getNumberOfPresets()) {
                equalizer.usePreset((short) settings.equalizerPreset);
            }

        } catch (Exception ignored) {}

        //Bass boost
        if (bassBoost != null) {
            try {
                bassBoost.release();
            } catch (Exception ignored) {}
        }

        try {
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());

            //Apply user-set values immediately
            bassBoost.setEnabled(settings.equalizerEnabled);
            // Stored strength is narrowed to a short, and it is only applied when the device
            // reports that strength can be set.
            short bassBoostStrength = (short) settings.bassStrength;
            if(bassBoost.getStrengthSupported()) {
                bassBoost.setStrength(bassBoostStrength);
            }

        } catch (Exception ignored) {}

        //Virtualizer
        if (virtualizer != null) {
            try {
                virtualizer.release();
            } catch (Exception ignored) {}
        }

        try {
            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());

            //Apply user-set values immediately
            virtualizer.setEnabled(settings.equalizerEnabled);
            short virtualizerStrength = (short) settings.virtualizerStrength;
            if(virtualizer.getStrengthSupported()) {
                virtualizer.setStrength(virtualizerStrength);
            }

        } catch (Exception ignored) {}

        //Set up notification channel for later
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            // Channel id must match the id used by the notification builder in buildNotification;
            // low importance means no sound.
            NotificationChannel notificationChannel = new NotificationChannel("airplayer_channel_id", "AirPlayer", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Create this service's pending intents for later reference
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(getApplicationContext(), MediaButtonReceiver.class);
        // Request code 0 is shared by all these PendingIntents; each service intent carries a
        // different action, so the system keeps them apart.
        mediaButtonReceiver = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

        Intent playActionIntent = new Intent(getApplicationContext(), MusicService.class);
        playActionIntent.setAction("ACTION_PLAY");
        // Each of these PendingIntents restarts this service with an action string that
        // onStartCommand switches on.
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playActionIntent, 0);

        Intent pauseActionIntent = new Intent(getApplicationContext(), MusicService.class);
        pauseActionIntent.setAction("ACTION_PAUSE");
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseActionIntent, 0);

        Intent previousActionIntent = new Intent(getApplicationContext(), MusicService.class);
        previousActionIntent.setAction("ACTION_SKIP_PREVIOUS");
        PendingIntent previousPendingIntent = PendingIntent.getService(this, 0, previousActionIntent, 0);

        Intent nextActionIntent = new Intent(getApplicationContext(), MusicService.class);
        nextActionIntent.setAction("ACTION_SKIP_NEXT");
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextActionIntent, 0);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent stopIntent = new Intent(getApplicationContext(), MusicService.class);
        stopIntent.setAction("ACTION_STOPPED");
        this.stopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        // Action order in buildNotification is previous, play/pause, next, close. Index 1 is the
        // slot that is swapped between playAction and pauseAction.
        playAction = new NotificationCompat.Action(R.drawable.notification_icon_play_white, App.instance.getString(R.string.play_capital), playPendingIntent);
        pauseAction = new NotificationCompat.Action(R.drawable.notification_icon_pause_white, App.instance.getString(R.string.pause_capital), pausePendingIntent);
        previousAction = new NotificationCompat.Action(R.drawable.notification_icon_skip_previous_white, App.instance.getString(R.string.skip_previous_capital), previousPendingIntent);
        nextAction = new NotificationCompat.Action(R.drawable.notification_icon_skip_next_white, App.instance.getString(R.string.skip_next_capital), nextPendingIntent);
        closeAction = new NotificationCompat.Action(R.drawable.notification_icon_close_white, App.instance.getString(R.string.close_capital), this.stopIntent);

        //Set up our audio manager for later
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //Prepare a focus request
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // On Android O and later, focus is requested and abandoned with this one request
            // object, which carries the shared focus listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }

        //Set up our media session
        playbackState = PlaybackStateCompat.STATE_NONE;

        long playbackActions = PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(playbackActions);

        // The session starts in STATE_NONE with the saved or live position, as reported by
        // getPlaybackPosition.
        playbackStateBuilder.setState(playbackState, getPlaybackPosition(), 0);

        ComponentName mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
        // Passing the MediaButtonReceiver component lets media buttons reach the session through
        // that receiver.
        mediaSession = new MediaSessionCompat(this, "AirPlayer", mediaButtonComponent, null);
        mediaSession.setCallback(mediaSessionCallback);

        mediaSession.setMediaButtonReceiver(mediaButtonReceiver);
        mediaSession.setPlaybackState(playbackStateBuilder.build());

        // Publishing the session token is what lets media browser clients connect to this session
        // through onGetRoot.
        setSessionToken(mediaSession.getSessionToken());

        //Listen for cast session changes
        if (PlaybackHelper.isPlayServicesAvailable()) {
            CastContext castContext = CastContext.getSharedInstance(this);
            SessionManager sessionManager = castContext.getSessionManager();
            // CastSessionListener receives cast session changes for this service; it is registered
            // only when Play Services are available.
            castListener = new CastSessionListener(this);
            sessionManager.addSessionManagerListener(castListener, CastSession.class);
        }
    }

    /**
     * Dispatches the notification actions built in onCreate. Skip-next here skips at once, without
     * the double-tap delay used for session callbacks. Every intent, including a null one or one
     * with an unknown action, then goes to MediaButtonReceiver.handleIntent, which only acts on
     * media button intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {

                case "ACTION_PLAY":
                    play();
                    break;

                case "ACTION_PAUSE":
                    pause();
                    break;

                case "ACTION_SKIP_PREVIOUS":
                    previousTrack();
                    break;

                case "ACTION_SKIP_NEXT":
                    postPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
                    PlaybackHelper.playNext();
                    break;

                case "ACTION_STOPPED":
                    shutdown(false);
                    break;
            }
        }

        //Handle our media button intent
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Maps media session commands onto this service's play, pause and skip methods, adding
     * double-tap handling for skip-next.
     */
    public MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            play();
        }

        @Override
        public void onPause() {
            super.onPause();

            // A pause that arrives while a skip-next tap is pending is taken as part of a double
            // tap: the delayed skip is cancelled and the previous track plays instead.
            if(doubleTapPending) {
                doubleTapPending = false;
                tapHandler.removeCallbacks(skipNextRunnable);
                previousTrack();

            } else {
                pause();
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();

            // Example: taps at 0 ms and 400 ms. The first tap queues skipNextRunnable for 600 ms;
            // the second cancels it, plays the previous track and keeps doubleTapPending set until
            // 1000 ms. A third tap before then goes to the previous track again.
            if (doubleTapPending) {
                //Double tapped
                tapHandler.removeCallbacks(skipNextRunnable);
                tapHandler.removeCallbacks(clearTapRunnable);
                //Keep treating taps as repeated for a short while
                tapHandler.postDelayed(clearTapRunnable, 600);
                previousTrack();

            } else {
                //Single tap
                doubleTapPending = true;
                // Re-posting restarts the 600 ms wait, so only one delayed skip is ever queued.
                tapHandler.removeCallbacks(skipNextRunnable);
                tapHandler.postDelayed(skipNextRunnable, 600);
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            previousTrack();
        }
    };

    /**
     * Runs once the asynchronous prepare finishes. If focus is granted, it seeks to the saved
     * position and either starts cast playback or resumes locally, then applies any pause that was
     * requested. Without focus the track stays prepared but silent.
     */
    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            if (canStartPlayback(MusicService.this)) {
                //Keep a reference to the prepared player
                mediaPlayer = mp;

                try {
                    //Go to the saved position
                    int savedPosition = settings.seekProgress;
                    // settings.seekProgress is in milliseconds and is shared with the cast path,
                    // so the local player resumes where either one stopped.
                    mediaPlayer.seekTo(savedPosition);
                    stateExecutor.execute(new PlaybackPositionTask(MusicService.this, getPlaybackPosition()));

                    if(settings.castConnected) {
                        // When casting, a pending pause makes the cast start paused and stops the
                        // cast position updater from autoplaying; startPlayback(false) then marks
                        // the track as not playing.
                        boolean playOnReady = !pendingPause;

                        if(requestAudioFocus()) {
                            if (settings.castConnected) {
                                PlaybackHelper.setCastPlayback(playOnReady);
                                if(PlaybackHelper.positionUpdater != null) {
                                    PlaybackHelper.positionUpdater.autoplay = playOnReady;
                                }
                            }
                            startPlayback(playOnReady);
                        }

                    } else {
                        //Start immediately
                        resume();
                    }

                    //Pause if requested
                    if (pendingPause) {
                        // Runs after resume() or startPlayback, so a pause requested during
                        // preparation wins over the start and is then cleared.
                        pause();
                        pendingPause = false;
                    }

                } catch (Exception ignored) {}
            }
        }
    };

    /**
     * Resets the player and hands control to PlaybackHelper.onTrackFinished, which picks the next
     * track.
     */
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            mediaPlayer.reset();
            postPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
            PlaybackHelper.onTrackFinished();
        }
    };

    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            // Returning false leaves the error unhandled, so MediaPlayer also calls the completion
            // listener, which moves on as at the end of the track.
            return false;
        }
    };

    /**
     * Registered in startPlayback and unregistered in pause and releasePlayer, so audio becoming
     * noisy, such as headphones being unplugged, only pauses while playback is active.
     */
    public BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    /**
     * Both kinds of client bind to the same service: media browsers through the browser action,
     * and in-app callers through the local binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A media browser binds with the browser service action and gets the browser binder; App's
        // plain bind gets the local binder.
        if (intent != null && MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /**
     * Returns the running service when onCreate has set instance; otherwise it creates a plain
     * object that has not gone through onCreate.
     */
    public static MusicService getInstance() {

        if(instance == null) {
            instance = new MusicService();
        }

        return instance;
    }



    /**
     * closeCast true stops playback on the cast device; false pauses it and seeks to the saved
     * position before disconnecting. Either way the local player is released and the service
     * leaves the foreground and stops.
     */
    public void shutdown(boolean closeCast) {

        //Disconnect from cast if connected
        if(settings.castConnected) {

            if(closeCast) {
                //Also stop whatever is playing
                PlaybackHelper.stopCastPlayback();
            } else {
                //Just save position and disconnect
                RemoteMediaClient remoteMediaClient = PlaybackHelper.getRemoteMediaClient();
                if(remoteMediaClient != null) {

                    remoteMediaClient.unregisterCallback(PlaybackHelper.castCallback);

                    //Persist the current position
                    pause();
                    // pause() has just stored the cast position in seekProgress, so this seek pins
                    // the cast stream to that same clamped position.
                    seek(settings.seekProgress);
                }
            }
        }

        //Stop and release media player
        releasePlayer();

        //Release MusicService from the foreground and stop it
        stopSelf();
        stopForeground(true);
    }

    /**
     * Position in milliseconds. A playing cast reports its approximate stream position, a playing
     * local player reports its current position, and otherwise the last saved seekProgress is
     * returned, for example after a pause or before any track is prepared.
     */
    public int getPlaybackPosition() {

        if(PlaybackHelper.isCastPlaying()) {
            RemoteMediaClient remoteMediaClient = PlaybackHelper.getRemoteMediaClient();
            return remoteMediaClient != null ? (int)remoteMediaClient.getApproximateStreamPosition() : settings.seekProgress;

        } else {
            try {
                if (mediaPlayer.isPlaying()) {
                    return mediaPlayer.getCurrentPosition();
                }
            } catch (Exception ignored) {}

            //Use most recently saved position
            return settings.seekProgress;
        }
    }

    /**
     * Builds a fresh notification builder for currentTrack. It leaves the notification itself
     * unbuilt, which the album art loader does once the artwork is ready.
     */
    @SuppressLint("RestrictedApi")
    public final void buildNotification() {

        // currentTrack is loaded lazily from the stored index. If the index is invalid it stays
        // null, and no builder is made.
        if(currentTrack == null) {
            // The queue index comes from settings and is checked with PlaybackHelper.isValidIndex
            // before the queue is read.
            int currentTrackNum = settings.queueIndex;
            if(currentTrack == null && PlaybackHelper.isValidIndex(currentTrackNum)) {
                currentTrack = settings.queue.get(currentTrackNum);
            }
        }
        if(currentTrack == null) {
            return;
        }

        //Show playback notification
        notificationBuilder = new NotificationCompat.Builder(instance, "airplayer_channel_id")

                .setSmallIcon(R.drawable.icon)
                .setContentTitle(currentTrack.title)
                .setContentText(currentTrack.artist.name)
                .setSubText(currentTrack.album.title)
                .setShowWhen(false)
                .setColor(0xFFFFFFFF)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mediaSession.getSessionToken())
                )
                .setPriority(1)
                .setContentIntent(contentIntent)
                .setDeleteIntent(stopIntent)
                .addAction(previousAction)
                .addAction(pauseAction)
                .addAction(nextAction)
                .addAction(closeAction);

        boolean isPlaying = settings.trackPlaying;
        // mActions is restricted builder API, hence the lint suppression; slot 1 shows pause while
        // a track plays and play otherwise.
        notificationBuilder.mActions.set(1,
                isPlaying ?
                        pauseAction :
                        playAction);
    }

    /**
     * Uses notification id 105 in both branches, so updating an already-foreground service
     * replaces the same notification that startForeground posted.
     */
    public final void showForegroundNotification() {

        if(PlaybackHelper.isServiceForeground(instance, MusicService.class)) {
            // Service is already started
            notificationManager.notify(105, notification);

        } else {
            // Service is not started, so we should start it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a service started in the foreground must call startForeground
                // shortly after, which the line below does.
                startForegroundService(new Intent(instance, MusicService.class));

            } else {
                startService(new Intent(instance, MusicService.class));
            }

            startForeground(105, notification);
        }
    }

    /**
     * Makes sure a builder exists, syncs the play/pause slot with settings.trackPlaying, then
     * reloads the album art. The loader rebuilds the notification and routes the post through the
     * rate monitor.
     */
    @SuppressLint("RestrictedApi")
    public final void refreshNotification() {

        if(notificationBuilder == null) {
            buildNotification();
        }
        // With no track there is no builder and nothing to show.
        if(notificationBuilder == null) {
            return;
        }

        boolean isPlaying = settings.trackPlaying;
        notificationBuilder.mActions.set(1,
                isPlaying ?
                        pauseAction :
                        playAction);

        // Dropping a queued loader first means rapid refreshes end in one artwork load and one
        // rebuild.
        notificationHandler.removeCallbacks(albumArtLoader);
        notificationHandler.post(albumArtLoader);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroying the service or removing the app's task also stops cast playback, unlike the
        // notification's close action, which calls shutdown(false).
        shutdown(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        shutdown(true);
    }


    /**
     * notification is cleared by releasePlayer, so after a release, play() prepares the track
     * again instead of resuming a reset player.
     */
    public void play() {

        if(notification == null) {
            //No notification present yet, prepare the track from scratch
            prepareTrack();

        } else {
            //A notification is already presented, resume playback
            resume();
        }
    }

    /**
     * Returns true only when focus is granted; resume() and onPrepared start nothing without it.
     */
    public final boolean requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            // Before Android O, focusChangeListener itself is registered, so
            // abandonAudioFocus(focusChangeListener) matches this registration.
            return audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public static boolean canStartPlayback(MusicService service) {

        //Request audio focus
        return service.requestAudioFocus();
    }

    /**
     * Saves the position, then pauses the cast or the local player. It stops listening for noisy
     * audio, publishes STATE_PAUSED, marks the track as not playing, stops the progress loop and
     * swaps the notification button to play. The unregister may throw if the receiver was never
     * registered, and that error is ignored.
     */
    public void pause() {

        if(settings.castConnected) {
            if(PlaybackHelper.isCastPlaying()) {
                //Persist the current position if cast was playing
                settings.setSeekProgress(getPlaybackPosition());
            }

            RemoteMediaClient remoteMediaClient = PlaybackHelper.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.pause();
            }
            if(PlaybackHelper.positionUpdater != null) {
                //Stop the cast position updater from autoplaying
                PlaybackHelper.positionUpdater.autoplay = false;
            }

        } else {
            try {
                if (mediaPlayer.isPlaying()) {
                    settings.setSeekProgress(getPlaybackPosition());
                    mediaPlayer.pause();
                }
            } catch (Exception ignored) {}
        }

        //Stop listening for headphones coming out
        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {}

        //Update UI state
        progressHandler.removeCallbacks(progressUpdater);
        postPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        settings.setTrackPlaying(false);

        stopProgressUpdates();
        refreshNotification();
    }

    /**
     * Resumes the cast or the local player only after focus is granted, then runs
     * startPlayback(true) for the session, receiver, UI state, progress loop and notification. A
     * failed local start is ignored, and the UI state is still set to playing.
     */
    public void resume() {

        //Start media player
        if(requestAudioFocus()) {

            if(settings.castConnected) {

                RemoteMediaClient remoteMediaClient = PlaybackHelper.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.play();
                }
                if(PlaybackHelper.positionUpdater != null) {
                    //Let the cast position updater autoplay again
                    PlaybackHelper.positionUpdater.autoplay = true;
                }

            } else {
                try {
                    mediaPlayer.start();
                } catch (Exception ignored) {}
            }

            startPlayback(true);
        }
    }

    /**
     * startUpdater is true when sound is actually starting. It drives settings.trackPlaying and
     * whether the 100 ms progress loop runs; false leaves the session active but marked as not
     * playing.
     */
    public void startPlayback(boolean startUpdater) {

        //Activate the media session
        mediaSession.setActive(true);

        // registerReceiver is wrapped because a repeated call is also made when already playing,
        // and any error from it is ignored.
        try {
            //Capture headphones coming out later
            registerReceiver(noisyReceiver, noisyFilter);
        } catch (Exception ignored) {}

        //Update UI state
        postPlaybackState(PlaybackStateCompat.STATE_PLAYING);
        settings.setTrackPlaying(startUpdater);

        if(startUpdater) {
            progressHandler.removeCallbacks(progressUpdater);
            progressHandler.post(progressUpdater);
        }

        refreshNotification();
    }

    /**
     * Refreshes currentTrack from the queue, then clamps the position into the range 0 to duration
     * and saves it before seeking the cast or the local player. Example: with duration 180000, -50
     * becomes 0 and 200000 becomes 180000.
     */
    public void seek(int position) {

        //Refresh the current track
        int currentTrackIndex = settings.queueIndex;
        if(PlaybackHelper.isValidIndex(currentTrackIndex)) {
            currentTrack = settings.queue.get(currentTrackIndex);
        }

        //Keep the position within the track
        int duration = currentTrack.duration;
        if (position < 0) {
            position = 0;
        } else if (position > duration) {
            position = duration;
        }

        //Remember this new position for pausing on / resuming from
        settings.setSeekProgress(position);

        // The saved position is used by both paths, so a later pause or resume starts from here.
        // RESUME_STATE_UNCHANGED keeps the cast playing or paused as it was.
        if(settings.castConnected) {
            //If casting, need to handle cast seeking
            long castPosition = position;
            if (PlaybackHelper.playerState.castConnected) {
                RemoteMediaClient remoteMediaClient = PlaybackHelper.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.seek(PlaybackHelper.seekOptionsBuilder.setPosition(castPosition).setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED).build());
                }
            }
            // Reposts the current state so the session shows the new position;
            // PlaybackStateUpdater samples the position through getPlaybackPosition.
            postPlaybackState(playbackState);

        } else {

            //Not casting so handle local Media Player seek
            if(mediaPlayer != null) {

                try {
                    //Move the media player along
                    mediaPlayer.seekTo(position);
                    postPlaybackState(playbackState);

                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Runs on playbackExecutor: resets the shared player, sets currentTrack.path as the data
     * source and brings the notification builder up to date. If the source was set, it attaches
     * the listeners and starts an asynchronous prepare that ends in onPrepared. If setting the
     * source failed, it only asks for the notification to be posted.
     */
    public class TrackPreparer extends Thread {

            @SuppressLint("RestrictedApi")
            @Override
            public void run() {

                //Clear playback buffer if needed
                try {
                    // Reset returns the player to its idle state, which setDataSource requires.
                    // This is needed because the player may still hold the previous track.
                    mediaPlayer.reset();
                } catch (Exception ignored) {
                }

                //Set the datasource
                boolean preparing = false;
                try {
                    mediaPlayer.setDataSource(instance, Uri.parse(currentTrack.path));
                    preparing = true;

                } catch (Exception exception) {
                    // The error toast must be shown on the main thread, so it is posted to
                    // mainHandler rather than run here.
                    mainHandler.post(showLoadError);
                }

                // A first track gets a full builder. Later tracks reuse the builder and only
                // change the text and the play/pause slot, keeping the actions and session token.
                if (notification == null) {

                    //Haven't presented a notification yet
                    buildNotification();
                } else {

                    //Already presented a notification, update its content
                    if(notificationBuilder == null) {
                        buildNotification();
                    }
                    notificationBuilder.setContentTitle(currentTrack.title);
                    notificationBuilder.setContentText(currentTrack.artist.name);
                    notificationBuilder.setSubText(currentTrack.album.title);
                    boolean isPlaying = settings.trackPlaying;
                    notificationBuilder.mActions.set(1,
                            isPlaying ?
                                    pauseAction :
                                    playAction);
                }

                // Listeners are attached only here; prepareTrack removes them before this runs, so
                // callbacks from the previous track cannot fire during the switch.
                if (preparing) {
                    //Set the listeners
                    mediaPlayer.setOnPreparedListener(preparedListener);
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setOnErrorListener(errorListener);

                    try {
                        mediaPlayer.prepareAsync();
                    } catch (Exception ignored) {
                    }
                } else {

                    startNotificationCheck(MusicService.this);
                }
            }
        }

    /**
     * Runs on the main thread after a data source fails to load: it marks the track as not playing
     * and shows a short "could not load" toast.
     */
    public Runnable showLoadError = new Runnable() {
        @Override
        public void run() {
            settings.setTrackPlaying(false);
            TextHelper.showToast(App.instance, R.string.could_not_load_track, App.instance, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Every notification post goes through the rate monitor. Removing a queued monitor first
     * merges repeated requests made before it runs.
     */
    public static void startNotificationCheck(MusicService service) {
        service.notificationHandler.removeCallbacks(service.rateMonitor);
        service.notificationHandler.post(service.rateMonitor);
    }

    /**
     * Does nothing when the stored queue index is invalid, except stop the progress loop.
     * Otherwise it sets currentTrack, detaches the player listeners and queues the preparer, so
     * the tracks are prepared in request order.
     */
    public void prepareTrack() {

        stopProgressUpdates();

        int currentTrackIndex = settings.queueIndex;
        if(PlaybackHelper.isValidIndex(currentTrackIndex)) {
            currentTrack = settings.queue.get(currentTrackIndex);

            //Detach listeners to ensure we don't get duplicate calls
            if (mediaPlayer != null) {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnErrorListener(null);
            }

            //Delegate networking and local MediaPlayer preparation to a preparation thread
            playbackExecutor.execute(trackPreparer);
        }
    }

    /**
     * The position is read now on the caller's thread, while the session update runs later on
     * stateExecutor. The state and position that reach the session are therefore those at the time
     * of the call.
     */
    public final void postPlaybackState(int newState) {
        int position = getPlaybackPosition();

        //Update the playback state on the state thread
        stateExecutor.execute(new PlaybackStateUpdater(this, newState, position));
    }

    /**
     * Clears any pending single or double tap, so no delayed skip-next fires afterwards.
     */
    public void cancelTapCallbacks() {
        doubleTapPending = false;
        tapHandler.removeCallbacks(skipNextRunnable);
        tapHandler.removeCallbacks(clearTapRunnable);
    }

    public void previousTrack() {
        postPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
        PlaybackHelper.playPrevious();
    }

    public void stopProgressUpdates() {
        progressHandler.removeCallbacks(progressUpdater);
    }

    /**
     * Tears down playback: it deactivates the session and cancels notification work before
     * clearing all notifications. Nulling notification stops a late rate monitor from reposting
     * and makes the next play() prepare again. It then stops the cast, saves and stops the local
     * player, releases the noisy receiver and audio focus, and leaves the foreground.
     */
    public void releasePlayer() {

        //Mark the session as no longer playing something
        mediaSession.setActive(false);

        stopProgressUpdates();

        notificationHandler.removeCallbacks(albumArtLoader);
        notificationHandler.removeCallbacks(rateMonitor);
        notificationHandler.removeCallbacks(notificationPoster);
        notificationManager.cancelAll();
        notification = null;

        //Update UI state
        settings.setTrackPlaying(false);

        RemoteMediaClient remoteMediaClient = PlaybackHelper.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }

        if (mediaPlayer != null) {
            try {
                if(mediaPlayer.isPlaying()) {
                    settings.setSeekProgress(getPlaybackPosition());
                    // Besides settings.setSeekProgress, the position is also written to shared
                    // preferences under the track-progress key.
                    settings.editor.putInt("SHARED_PREFERENCES_TRACK_PROGRESS", settings.seekProgress).apply();
                    mediaPlayer.stop();
                }
            } catch (Exception ignored) {
            }
            try {
               mediaPlayer.reset();
            } catch (Exception ignored) {}

            //Update remaining state
            postPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            settings.setTrackPlaying(false);

            //Stop updating progress
            progressHandler.removeCallbacks(progressUpdater);
        }

        //Stop listening for headphones coming out
        try {
            unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {}

        // Abandons focus the same way it was requested: with the request object on Android O and
        // later, and with the listener before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }

        //Release MusicService from the foreground
        stopSelf();
        stopForeground(true);
    }

    /**
     * Returning null refuses the connection, so only callers reporting this app's package name can
     * browse the session.
     */
    @Nullable
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {

        //Check against our caller to ensure we're only responding to requests from this package
        if(TextUtils.equals(clientPackageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot("AirPlayer", null);
        }

        return null;
    }

    /**
     * Sending null as the result reports that the root has no children.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        //No browsable content is offered
        result.sendResult(null);
    }

}
