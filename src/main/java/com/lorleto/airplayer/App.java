/*
 * Sets up the player when the process starts and holds the state that screens share. onCreate
 * publishes the object in instance and loads AppSettings from the default SharedPreferences. It
 * then binds MusicService, whose binder arrives later in musicBinder, initialises ads, seeds the
 * repeat and shuffle LiveData and starts the media-store scan. The LiveData fields are observed by
 * the screens, and the plain maps and lists beside them are read and written elsewhere. Inside
 * onCreate, settings and preferences must be assigned before restorePreferences reads them.
 */
package com.lorleto.airplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;

import app.player.AppSettings;
import app.playback.MediaActions;
import app.playback.PlaybackHelper;
import app.model.Album;
import app.model.Artist;
import app.model.Folder;
import app.model.Playlist;
import app.model.SleepTimer;
import app.model.Track;
import app.palette.PaletteResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class App extends Application {
    /**
     * Static field that is null until onCreate runs, so any static reader that runs before then
     * sees null.
     */
    public static App instance;
    public AppSettings settings;
    public SharedPreferences preferences;
    /** The same SharedPreferences as preferences, under the name MediaActions reads. */
    public SharedPreferences prefs;

    /** The program's state, observed by the screens and written through MediaActions. */
    public final MutableLiveData<List<Track>> queue = new MutableLiveData<>();
    /**
     * Like every LiveData field here, this starts with a null value; onCreate sets values only for
     * repeatMode and shuffleMode.
     */
    public final MutableLiveData<Integer> queuePosition = new MutableLiveData<>();
    public final MutableLiveData<Boolean> playing = new MutableLiveData<>();
    public final MutableLiveData<Integer> trackProgress = new MutableLiveData<>();
    public final MutableLiveData<LinkedHashMap<Long, Track>> tracks = new MutableLiveData<>();
    public final MutableLiveData<LinkedHashMap<Long, Album>> albums = new MutableLiveData<>();
    public final MutableLiveData<LinkedHashMap<Long, Artist>> artists = new MutableLiveData<>();
    public final MutableLiveData<LinkedHashMap<String, Folder>> folders = new MutableLiveData<>();
    public final MutableLiveData<LinkedHashMap<String, Playlist>> playlists = new MutableLiveData<>();
    public final MutableLiveData<LinkedHashSet<String>> hiddenFolders = new MutableLiveData<>();
    public final MutableLiveData<SleepTimer> sleepTimer = new MutableLiveData<>();
    public final MutableLiveData<Integer> repeatMode = new MutableLiveData<>();
    public final MutableLiveData<Integer> shuffleMode = new MutableLiveData<>();
    public final MutableLiveData<PaletteResult> paletteResult = new MutableLiveData<>();
    /** Player progress text: 0 elapsed, 1 remaining (PlayerFragment). */
    public final MutableLiveData<Integer> progressMode = new MutableLiveData<>();
    /** The queue in its unshuffled order. */
    public List<Track> originalQueue = new ArrayList<>();
    /** Library tracks by absolute path, and by the short key playlist lines fall back to. */
    public LinkedHashMap<String, Track> tracksByPath = new LinkedHashMap<>();
    public LinkedHashMap<String, Track> tracksByRelativePath = new LinkedHashMap<>();
    /** Set once the saved queue is applied; a widget press before that waits in pendingWidgetAction. */
    public boolean stateRestored;
    public String pendingWidgetAction;
    /**
     * Null until onServiceConnected runs, which happens after bindService has returned, so readers
     * must allow for null.
     */
    public MusicService.LocalBinder musicBinder;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because MusicService runs in this process and hands back its
            // LocalBinder.
            App.storeMusicBinder(App.this, (MusicService.LocalBinder) service);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Static setter used by the connection callback; it returns the binder it stored.
     */
    public static MusicService.LocalBinder storeMusicBinder(App app, MusicService.LocalBinder localBinder) {
        app.musicBinder = localBinder;
        return localBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.settings = AppSettings.getInstance();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        prefs = preferences;
        putListenerKeys();
        // Must come after preferences is assigned, since restorePreferences reads from it.
        restorePreferences();
        bindMusicService();
        MobileAds.initialize(this);
        // 0 is used when the key was never saved. These int values are stored under
        // resource-string keys, apart from the string repeat mode that restorePreferences puts
        // into settings.
        repeatMode.setValue(prefs.getInt(getString(R.string.preference_repeat_mode), 0));
        shuffleMode.setValue(prefs.getInt(getString(R.string.preference_shuffle_mode), 0));
        // The library scan restores the saved queue when it is done (DispatchingCallback); it runs
        // only while storage permission is held.
        MediaActions.scanMediaStore();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Unbinding a connection that is not bound throws IllegalArgumentException, and any
        // exception here is swallowed.
        try {
            unbindService(this.serviceConnection);
        } catch(Exception e) {}
    }

    public void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        try {
            // BIND_AUTO_CREATE starts MusicService if it is not running; a failure to bind is
            // swallowed and leaves musicBinder null.
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        } catch(Exception e) {}
    }

    /**
     * Puts three listener names into the map that settings returns, with the ids 1, 2 and 3.
     */
    public final void putListenerKeys() {
        this.settings.getListenerIds().put("LISTENER_QUEUE", Integer.valueOf(0x1));
        this.settings.getListenerIds().put("LISTENER_QUEUE_INDEX", Integer.valueOf(0x2));
        this.settings.getListenerIds().put("LISTENER_SEEK_BAR_PROGRESS", Integer.valueOf(0x3));
    }

    /**
     * Copies saved values into settings, each with a first-run default. Hidden folders parse from
     * an empty string, repeat mode is REPEAT_MODE_OFF, shuffle is off and the folder is "/".
     * Progress, the equalizer position and the two strengths are 0, and the equalizer is disabled.
     */
    public final void restorePreferences () {
        this.settings.setHiddenFolders(PlaybackHelper.parseStringArray(preferences.getString("SHARED_PREFERENCES_HIDDEN_FOLDERS", "")));
        this.settings.setRepeatMode(preferences.getString("SHARED_PREFERENCES_REPEAT_MODE", "REPEAT_MODE_OFF"));
        this.settings.setShuffled(preferences.getBoolean("SHARED_PREFERENCES_SHUFFLED", false));
        this.settings.setFolderDirectory(preferences.getString("SHARED_PREFERENCES_FOLDER_DIRECTORY", "/"));
        this.settings.setSeekProgress(preferences.getInt("SHARED_PREFERENCES_TRACK_PROGRESS", 0x0));
        this.settings.setEqualizerPosition(preferences.getInt("SHARED_PREFERENCES_EQUALIZER_POSITION", 0x0));
        this.settings.setBassStrength(preferences.getInt("SHARED_PREFERENCES_BASS_STRENGTH", 0x0));
        this.settings.setVirtualizerStrength(preferences.getInt("SHARED_PREFERENCES_VIRTUALIZER_STRENGTH", 0x0));
        this.settings.setEqualizerEnabled(preferences.getBoolean("SHARED_PREFERENCES_EQUALIZER_ENABLED", false));
    }
}
