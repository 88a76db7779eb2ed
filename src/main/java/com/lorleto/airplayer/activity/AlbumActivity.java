/*
 * Hosts a single AlbumFragment under the tag FRAGMENT_ALBUM and hands it the album id, title,
 * artist and art from the launching intent. Back closes an open selection before leaving, and
 * storage permission results go to PlaybackHelper.
 */
package com.lorleto.airplayer.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorleto.airplayer.R;

import app.playback.PlaybackHelper;
import app.ui.AlbumFragment;

public class AlbumActivity extends AppCompatActivity {
    public FragmentManager fragmentManager = getSupportFragmentManager();
    public AlbumFragment albumFragment;

    @Override
    public void onBackPressed() {
        // The selection bar decides what back does: while it is visible, back only closes the
        // selection and the activity stays open.
        ViewGroup selectionBar = albumFragment.adapter.overlayToolbar;

        if(selectionBar != null && selectionBar.getVisibility() == View.VISIBLE) {
            albumFragment.adapter.closeSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1);
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is reused rather than added a second time.
        albumFragment = (AlbumFragment) fragmentManager.findFragmentByTag("FRAGMENT_ALBUM");
        Bundle args;

        if(albumFragment == null) {
            albumFragment = new AlbumFragment();
        }
        args = new Bundle();
        // If the extra is missing, the id becomes -1; missing string extras give null title,
        // artist and art.
        args.putLong("KEY_ALBUM_ID", getIntent().getLongExtra("KEY_ALBUM_ID", -1));
        args.putString("KEY_ALBUM_TITLE", getIntent().getStringExtra("KEY_ALBUM_TITLE"));
        args.putString("KEY_ALBUM_ARTIST", getIntent().getStringExtra("KEY_ALBUM_ARTIST"));
        args.putString("KEY_ALBUM_ART", getIntent().getStringExtra("KEY_ALBUM_ART"));
        albumFragment.setArguments(args);

        if(!albumFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, albumFragment, "FRAGMENT_ALBUM");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the adapter's selection as the activity goes away.
        albumFragment.adapter.closeSelection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        // PlaybackHelper decides by requestCode whether this result belongs to its storage
        // permission request.
        PlaybackHelper.onStoragePermissionResult(requestCode, grantedResults);
    }
}
