package com.lorleto.airplayer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;

import app.audio.player.AppSettings;
import app.playback.PlaybackHelper;

/**
 * App.instance is null until onCreate runs.
 */
public class App extends Application {
    public static App instance;
    public AppSettings settings;
    public SharedPreferences preferences;
    public MusicService.LocalBinder musicBinder;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes MusicService's onBind returns a LocalBinder. Any other binder type throws
            // ClassCastException.
            App.storeMusicBinder(App.this, (MusicService.LocalBinder) service);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * musicBinder stays null until the connection callback arrives, which happens asynchronously
     * after bindMusicService.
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
        putListenerKeys();
        // Defaults when a key is absent: hidden folders parsed from the empty default, repeat off,
        // not shuffled, folder "/", progress and effect levels 0, equalizer disabled.
        restorePreferences();
        bindMusicService();
        MobileAds.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            // Android calls onTerminate only on emulated processes, so this unbind is best-effort.
            // Errors such as unbinding a connection that never bound are ignored.
            unbindService(this.serviceConnection);
        } catch(Exception e) {}
    }

    public void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        try {
            // BIND_AUTO_CREATE starts the service if it isn't running. A failure here is ignored
            // and leaves musicBinder null.
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        } catch(Exception e) {}
    }

    public final void putListenerKeys() {
        this.settings.getListenerIds().put("LISTENER_QUEUE", Integer.valueOf(0x1));
        this.settings.getListenerIds().put("LISTENER_QUEUE_INDEX", Integer.valueOf(0x2));
        this.settings.getListenerIds().put("LISTENER_SEEK_BAR_PROGRESS", Integer.valueOf(0x3));
    }

    public final void restorePreferences () {
        this.settings.setHiddenFolders(PlaybackHelper.parseStringArray(preferences.getString("SHARED_PREFERENCES_HIDDEN_FOLDERS", "")));
        this.settings.setRepeatMode(preferences.getString("SHARED_PREFERENCES_REPEAT_MODE", "REPEAT_MODE_OFF"));
        this.settings.setShuffled(preferences.getBoolean("SHARED_PREFERENCES_SHUFFLED", false));
        this.settings.setFolderDirectory(preferences.getString("SHARED_PREFERENCES_FOLDER_DIRECTORY", "/"));
        this.settings.setTrackProgress(preferences.getInt("SHARED_PREFERENCES_TRACK_PROGRESS", 0x0));
        this.settings.setEqualizerPosition(preferences.getInt("SHARED_PREFERENCES_EQUALIZER_POSITION", 0x0));
        this.settings.setBassStrength(preferences.getInt("SHARED_PREFERENCES_BASS_STRENGTH", 0x0));
        this.settings.setVirtualizerStrength(preferences.getInt("SHARED_PREFERENCES_VIRTUALIZER_STRENGTH", 0x0));
        this.settings.setEqualizerEnabled(preferences.getBoolean("SHARED_PREFERENCES_EQUALIZER_ENABLED", false));
    }
}
