/*
 * Hosts the app's main screens in one fragment container and shows them only once storage
 * permission is held. Until then it shows the permission screen, and refreshFragment swaps in the
 * main screens when a resume or a granted permission result finds the permission present. The
 * running activity is published through static instance and context fields, which onDestroy clears
 * only if they still point to it. Activity results rescan the media library after a confirmed
 * delete (request 1) or commit a tag edit (request 2) using pendingIntent and pendingValues, which
 * must be set before request 2 is launched. Back presses on the home screen need a second press
 * within two seconds to exit, and handleIntent turns intent actions into album, artist, playlist
 * or tag navigation.
 */
package com.lorleto.airplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Track;
import app.playback.DismissDialogListener;
import app.playback.MediaActions;

import app.ui.FoldersContainerFragment;
import app.ui.HomeFragment;
import app.ui.PermissionFragment;

import app.listener.GrantStorageListener;

public class MainActivity extends AppCompatActivity {
    /**
     * Always the same object as this once onCreate has run, and passed to the MediaActions helpers
     * that need the activity.
     */
    public MainActivity activity;
    /**
     * Request 2 is handled only when both this and pendingValues are non-null, and both are set
     * back to null after one use.
     */
    public Intent pendingIntent;
    public ContentValues pendingValues;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; the starting 0 makes
     * the first press always show the toast.
     */
    public long lastBackPressTime = 0;
    /**
     * Index of the single permission result that is checked.
     */
    public static final int initialIndex = 0;

    // Members the older screens and tasks read: the running activity, its shared overlay toolbar
    // and which screen owns it.
    public static Context context;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * onCreate and after this activity is destroyed.
     */
    private static MainActivity instance;
    /**
     * -1 means no screen owns the overlay toolbar.
     */
    public int overlayState = -1;
    public Toolbar overlayToolbar;
    public FoldersContainerFragment foldersFragment;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Hides the shared overlay toolbar and releases its owner.
     */
    public final void hideOverlays() {
        // The null check covers calls made before onCreate has looked up the toolbar.
        overlayState = -1;
        if (overlayToolbar != null) {
            overlayToolbar.setVisibility(View.GONE);
        }
    }

    //region App lifecycle
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar lookup below, or findViewById would return
        // null.
        setContentView(R.layout.activity_main);
        activity = this;
        instance = this;
        context = this;
        overlayToolbar = findViewById(R.id.toolbar_overlay);

        // Without permission only the permission screen is shown, and refreshFragment replaces it
        // once permission is granted.
        if (!MediaActions.hasStoragePermission(activity)) {
            MediaActions.switchFragment(activity.getSupportFragmentManager(), new PermissionFragment(), R.id.fragmentContainer, false);
        } else if (savedInstanceState == null) {
            MediaActions.setupMainFragments(activity);
        } else {
            MediaActions.loadBannerAd((FrameLayout) activity.findViewById(R.id.adViewContainer), "ca-app-pub-0000000000000000/0000000000");
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 123 is handled; an empty result array counts as not granted.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[initialIndex] == PackageManager.PERMISSION_GRANTED) {
                refreshFragment();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity).setTitle(getString(R.string.storage_permission_required)).setMessage(getString(R.string.please_grant_storage_permission_application)).setNegativeButton(getString(R.string.cancel), DismissDialogListener.storagePermissionCancel).setPositiveButton(getString(R.string.grant), new GrantStorageListener(this)).show();
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Comparing with this keeps a newer activity's reference if it was created before this one
        // is destroyed.
        if (instance == this) {
            instance = null;
            context = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Checking on every resume catches permission granted outside the app, for example from
        // system settings.
        refreshFragment();
    }

    public final void refreshFragment() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The swap runs only while the permission screen is current, so later resumes don't
        // rebuild the main screens.
        if (currentFragment instanceof PermissionFragment && MediaActions.hasStoragePermission(activity)) {
            MediaActions.popBackStack(activity);
            MediaActions.scanMediaStore();
            MediaActions.setupMainFragments(activity);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An allowed delete (request 1) has removed the rows, so the library is read again.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            MediaActions.scanMediaStore();
        }
        // Request 2 finishes a tag edit: the pending values are written to the object URI, then
        // the pending flag is cleared.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            if (pendingIntent != null && pendingValues != null) {
                final Bundle extras = pendingIntent.getExtras();
                final Uri objectUri = Uri.parse(extras.getString("com.lorleto.airplayer.EXTRA_OBJECT_URI"));
                switch (pendingIntent.getAction()) {
                    case "com.lorleto.airplayer.ACTION_ALBUM_ID":
                        final long albumId = extras.getLong("com.lorleto.airplayer.EXTRA_ALBUM_ID");
                        final Uri targetAlbumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                        break;
                    case "com.lorleto.airplayer.ACTION_TRACK_ID":
                        final long trackId = extras.getLong("com.lorleto.airplayer.EXTRA_TRACK_ID");
                        final Uri targetTrackUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "com.lorleto.airplayer.ACTION_ARTIST_ID":
                        final long artistId = extras.getLong("com.lorleto.airplayer.EXTRA_ARTIST_ID");
                        final Uri targetArtistUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                        break;
                }
                // Write the pending values with the pending flag set, then clear the flag
                pendingValues.put(MediaStore.Audio.Media.IS_PENDING, 1);
                // The row count of this first update is ignored; only the update that clears the
                // flag decides success.
                getContentResolver().update(objectUri, pendingValues, null, null);
                pendingValues.clear();
                pendingValues.put(MediaStore.Audio.Media.IS_PENDING, 0);
                int successRow = getContentResolver().update(objectUri, pendingValues, null, null);
                // With one row updated the user sees a success snackbar, the library is rescanned
                // and the back stack popped; with 0 rows an error snackbar is shown instead.
                if (successRow > 0) {
                    MediaActions.showSnackbar(activity, getString(R.string.tags_updated_successfully)).show();
                    MediaActions.scanMediaStore();
                    MediaActions.popBackStack(activity);
                } else {
                    MediaActions.showErrorSnackbar(activity, getString(R.string.error_saving_tags)).show();
                }
                // Cleared so a later OK result for request 2 without new pending data does
                // nothing.
                pendingIntent = null;
                pendingValues = null;
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // True from handleBackPressed means the press is already consumed.
        if (MediaActions.handleBackPressed(activity)) {
            return;
        }
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (currentFragment instanceof HomeFragment) {
            final long currentTime = System.currentTimeMillis();
            // Example: a press at 10000 ms stores 10000 and shows the toast; a press at 11500
            // finds 10000 < 9500 false and finishes; a press at 12500 instead finds 10000 < 10500
            // true and shows the toast again.
            if (lastBackPressTime < (currentTime - 2000)) {
                lastBackPressTime = currentTime;
                MediaActions.showToast(getString(R.string.press_back_again_to_exit));
            } else {
                // The toast is cancelled so it doesn't stay on screen after the activity finishes.
                if (MediaActions.toast != null) {
                    MediaActions.toast.cancel();
                }
                finish();
            }
        } else if (currentFragment instanceof PermissionFragment) {
            // Back on the permission screen closes the activity instead of popping a screen.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent is required because handleIntent reads the action and extras
        // through getIntent.
        setIntent(intent);
        handleIntent();
    }

    /**
     * Runs the navigation action carried by the current intent, if any.
     */
    public final void handleIntent() {
        // With no action or no extras nothing happens; unknown actions fall through the switch.
        final String action = getIntent().getAction();
        if (action == null) {
            return;
        }
        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        switch (action) {
            case "com.lorleto.airplayer.ACTION_ALBUM_ID":
                // Ids arrive as strings and are parsed with Long.parseLong, so a non-numeric id
                // throws NumberFormatException.
                MediaActions.openAlbum(activity, Long.parseLong(extras.getString("com.lorleto.airplayer.EXTRA_ALBUM_ID")));
                break;
            case "com.lorleto.airplayer.ACTION_ARTIST_ID":
                MediaActions.openArtist(activity, Long.parseLong(extras.getString("com.lorleto.airplayer.EXTRA_ARTIST_ID")));
                break;
            case "com.lorleto.airplayer.ACTION_ADD_TO_PLAYLIST":
                final List<Track> tracks = new ArrayList<>();
                // The id list is comma-separated: "12,40" yields two tracks looked up in that
                // order and added to the playlist together.
                for (String trackId : extras.getString("com.lorleto.airplayer.EXTRA_TRACK_ID").split(","))
                    tracks.add(MediaActions.getTrackById(Long.parseLong(trackId)));
                MediaActions.addToPlaylist(activity, tracks);
                break;
            case "com.lorleto.airplayer.ACTION_VIEW_TAGS":
                MediaActions.openTags(activity, MediaActions.getTrackById(Long.parseLong(extras.getString("com.lorleto.airplayer.EXTRA_TRACK_ID"))));
                break;
        }
    }
    //endregion
}
