/*
 * Process-wide singleton holding library lists, the playback queue and audio-effect settings,
 * created lazily by getInstance. Setters change a field, push effect values to MusicService's
 * equalizer, bass boost or virtualizer when they exist, and broadcast an event name to each
 * registered StringCallback. The set methods for folder directory, hidden folders, queue, queue
 * index, original queue, repeat mode, seek progress and shuffle also write to the default
 * SharedPreferences through one shared editor. The update variants change memory only.
 * Construction reads App.instance, so the application object must exist first.
 */
package app.player;

import android.content.SharedPreferences;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MusicService;

import androidx.core.math.MathUtils;
import androidx.preference.PreferenceManager;

import app.cast.CastMediaServer;
import callback.StringCallback;
import app.model.Album;
import app.model.Artist;
import app.model.FolderEntry;
import app.model.Playlist;
import app.model.Track;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppSettings {
    
    public static boolean initialized;
    
    public List<Track> tracks;
    public List<Album> albums;
    public List<Artist> artists;
    public List<FolderEntry> folders;
    public List<Playlist> playlists;
    public List<Track> queue;
    public List<Track> originalQueue;
    public int bassStrength;
    public boolean castConnected;
    public String mediaKey;
    public int virtualizerStrength;
    public List<String> hiddenFolders;
    public String folderDirectory;
    public String repeatMode;
    public CastMediaServer server;
    public HashMap<String, Integer> listenerIds;
    /**
     * Receivers of the event names passed to notifyListeners.
     */
    public List<StringCallback> listeners;
    public int equalizerPreset;
    public boolean equalizerEnabled;
    public boolean shuffled;
    public boolean trackPlaying;
    public List<Track> history;
    /**
     * -1 means no current queue entry. Together with queueTrackId, it identifies the current
     * track.
     */
    public int queueIndex;
    public long queueTrackId;
    public boolean scanning;
    public boolean autoPlay;
    public String searchQuery;
    public int seekProgress;
    public boolean notificationShown;
    public boolean crossfadeEnabled;
    public boolean muted;
    public boolean gapless;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    public boolean wakeLockHeld;

    public boolean ready;

    // Load and restore progress of the library tasks (app.tasks), and PlaybackHelper's hand-offs.
    public boolean tracksLoaded;
    public boolean loadingTracks;
    public boolean albumsLoaded;
    public boolean artistsLoaded;
    public boolean foldersLoaded;
    public boolean playlistsLoaded;
    public boolean restoringQueue;
    public String pendingAction;
    public String serverUrl;
    public List<Track> pendingTracks = new ArrayList<>();

    public static AppSettings instance;

    public static AppSettings getInstance() {
        
        // The first call runs the instance initializer below, which opens SharedPreferences from
        // App.instance.
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    {
        tracks = new ArrayList<>();
        albums = new ArrayList<>();
        artists = new ArrayList<>();
        folders = new ArrayList<>();
        playlists = new ArrayList<>();
        queue = new ArrayList<>();
        originalQueue = new ArrayList<>();
        hiddenFolders = new ArrayList<>();
        folderDirectory = "/";
        repeatMode = "REPEAT_MODE_OFF";
        listenerIds = new HashMap<>();
        listeners = new ArrayList<>();
        history = new ArrayList<>();
        queueIndex = -1;
        queueTrackId = -1;
        searchQuery = "";
        preferences = PreferenceManager.getDefaultSharedPreferences(App.instance);
        // One editor is reused by every setter. Each put is followed by apply, so writes are
        // committed asynchronously.
        editor = preferences.edit();
    }

    public void setBassStrength(int value) {

        // Clamping happens before the equality check, so 150 becomes 100, and a repeated 150 is
        // ignored once 100 is stored.
        value = MathUtils.clamp(value, 0, 100);
        if (bassStrength == value) {
            return;
        }
        bassStrength = value;
        if (MusicService.getInstance() != null && MusicService.bassBoost != null) {
            // The strength is applied only when the effect reports support. Otherwise the value is
            // still stored and listeners are still notified.
            if (MusicService.bassBoost.getStrengthSupported()) {
                MusicService.bassBoost.setStrength((short) bassStrength);
            }
        }
        notifyListeners("LISTENER_BASS_STRENGTH");
    }
    
    public HashMap<String, Integer> getListenerIds() {
        
        return listenerIds;
    }
    
    public void notifyListeners(String eventName) {
        
        // Iterating a copy lets callbacks add or remove listeners during dispatch without a
        // ConcurrentModificationException.
        for (StringCallback callback : new ArrayList<>(listeners)) {
            callback.accept(eventName);
        }
    }

    public void setCastConnected(boolean connected) {

        if (castConnected == connected) {
            return;
        }
        castConnected = connected;
        notifyListeners("LISTENER_CAST_CONNECTION");
    }

    public void setEqualizerEnabled(boolean enabled) {

        if (equalizerEnabled == enabled) {
            return;
        }
        equalizerEnabled = enabled;
        // The equalizer, bass boost and virtualizer are switched on or off together.
        if (MusicService.getInstance() != null) {
            if (MusicService.equalizer != null) {
                MusicService.equalizer.setEnabled(enabled);
            }
            if (MusicService.bassBoost != null) {
                MusicService.bassBoost.setEnabled(enabled);
            }
            if (MusicService.virtualizer != null) {
                MusicService.virtualizer.setEnabled(enabled);
            }
        }
        notifyListeners("LISTENER_EQUALIZER_ENABLED");
    }

    public void setEqualizerPosition(int preset) {

        if (equalizerPreset == preset) {
            return;
        }
        equalizerPreset = preset;
        if (MusicService.getInstance() != null) {
            if (MusicService.equalizer != null) {
                // A preset at or beyond the equalizer's count is stored but not applied. For
                // example, preset 12 with 10 presets only changes equalizerPreset.
                if (preset < MusicService.equalizer.getNumberOfPresets()) {
                    MusicService.equalizer.usePreset((short) preset);
                }
            }
        }
        notifyListeners("LISTENER_EQUALIZER_POSITION");
    }

    public void setFolderDirectory(String path) {

        if (!folderDirectory.equals(path)) {
            folderDirectory = path;
        }
        // Written even when unchanged, so the stored value always matches memory after this call.
        editor.putString("SHARED_PREFERENCES_FOLDER_DIRECTORY", folderDirectory).apply();
    }

    public void setHiddenFolders(List<String> hiddenFolders) {
        
        // Kept by reference rather than copied, unlike setQueue.
        this.hiddenFolders = hiddenFolders;
        notifyListeners("LISTENER_HIDDEN_FOLDERS");
        editor.putString("SHARED_PREFERENCES_HIDDEN_FOLDERS", PlaybackHelper.toJsonStringArray(this.hiddenFolders)).
                apply();
    }

    public void setQueue(List<Track> queue) {
        
        // Copying keeps later changes to the caller's list out of the stored queue.
        this.queue = new ArrayList<>(queue);
        notifyListeners("LISTENER_QUEUE");
        editor.putString("SHARED_PREFERENCES_QUEUE", PlaybackHelper.toJsonIds(this.queue)).apply();
    }

    public void setQueueIndex(int index) {

        if (PlaybackHelper.isValidIndex(index)) {
            long trackId = queue.get(index).id;
            // Comparing the track id as well catches the same index now holding a different track,
            // for example after the queue was replaced.
            if (queueIndex == index && queueTrackId == trackId) {
                return;
            }
            queueIndex = index;
            queueTrackId = trackId;
        } else {
            queueIndex = -1;
            queueTrackId = -1;
            // An invalid index clears the position and stops the service.
            // MusicService.getInstance() must be non-null here.
            MusicService.getInstance().shutdown(false);
        }
        notifyListeners("LISTENER_QUEUE_INDEX");
        PlaybackHelper.updateWidget();
        // Index and track id are saved together so both describe the same entry when restored.
        editor.putInt("SHARED_PREFERENCES_QUEUE_INDEX", queueIndex).apply();
        editor.putLong("SHARED_PREFERENCES_QUEUE_TRACK_ID", queueTrackId).apply();
    }

    public void setOriginalQueue(List<Track> queue) {
        
        originalQueue = new ArrayList<>(queue);
        editor.putString("SHARED_PREFERENCES_QUEUE_ORIGINAL", PlaybackHelper.toJsonIds(originalQueue)).apply();
    }

    public void setRepeatMode(String mode) {

        if (!repeatMode.equals(mode)) {
            repeatMode = mode;
            notifyListeners("LISTENER_REPEAT_MODE");
        }
        editor.putString("SHARED_PREFERENCES_REPEAT_MODE", repeatMode).apply();
    }

    public void setSeekProgress(int progress) {

        if (seekProgress != progress) {
            // Zero or negative progress is stored as 0.
            seekProgress = progress <  1 ? 0 : progress;
            notifyListeners("LISTENER_SEEK_BAR_PROGRESS");
        }
        editor.putInt("SHARED_PREFERENCES_TRACK_PROGRESS", seekProgress).apply();
    }
    
    public void setShuffled(boolean shuffled) {

        if (this.shuffled != shuffled) {
            this.shuffled = shuffled;
            notifyListeners("LISTENER_SHUFFLED");
        }
        editor.putBoolean("SHARED_PREFERENCES_SHUFFLED", this.shuffled).apply();
    }

    public void setVirtualizerStrength(int value) {

        value = MathUtils.clamp(value, 0, 100);
        if (virtualizerStrength == value) {
            return;
        }
        virtualizerStrength = value;
        if (MusicService.getInstance() != null && MusicService.virtualizer != null) {
            if (MusicService.virtualizer.getStrengthSupported()) {
                MusicService.virtualizer.setStrength((short) virtualizerStrength);
            }
        }
        notifyListeners("LISTENER_VIRTUALIZER_STRENGTH");
    }

    public void updateFolderDirectory(String path) {

        if (folderDirectory.equals(path)) {
            return;
        }
        // Unlike setFolderDirectory, this neither persists nor notifies.
        folderDirectory = path;
    }

    public void updateHiddenFolders(List<String> hiddenFolders) {

        this.hiddenFolders = hiddenFolders;
        notifyListeners("LISTENER_HIDDEN_FOLDERS");
    }

    public void updatePlaylists(List<Playlist> playlists) {

        this.playlists =  new ArrayList<>(playlists);
        notifyListeners("LISTENER_PLAYLISTS");
    }

    public void updateRepeatMode(String repeatMode) {

        if (this.repeatMode.equals(repeatMode)) {
            return;
        }
        this.repeatMode = repeatMode;
        notifyListeners("LISTENER_REPEAT_MODE");
    }

    public void updateSeekProgress(int seekProgress) {

        if (this.seekProgress  == seekProgress) {
            return;
        }
        this.seekProgress = seekProgress < 1 ? 0 : seekProgress;
        notifyListeners("LISTENER_SEEK_BAR_PROGRESS");
    }

    public void updateShuffled(boolean shuffled) {

        if (this.shuffled == shuffled) {
            return;
        }
        this.shuffled = shuffled;
        notifyListeners("LISTENER_SHUFFLED");
    }

    public void setTrackPlaying(boolean trackPlaying) {

        if (this.trackPlaying == trackPlaying) {
            return;
        }
        this.trackPlaying = trackPlaying;
        notifyListeners("LISTENER_TRACK_PLAYING");
        // The widget is refreshed after listeners have seen the new playing state.
        PlaybackHelper.updateWidget();
    }
}
