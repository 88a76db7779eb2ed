/*
 * Builds the playlist screen from a single fragment kept under the tag "FRAGMENT_PLAYLIST".
 * onCreate reuses that fragment if one exists or makes a new one, gives it arguments read from the
 * intent, and adds it to R.id.container only when it is not already there. Back presses close the
 * fragment's selection bar before they leave, and permission answers go on to PlaybackHelper.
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
import app.ui.PlaylistFragment;

/**
 * Hosts PlaylistFragment for the playlist PlaylistAdapter opens; the intent's KEY_PLAYLIST_ID and
 * KEY_PLAYLIST_TITLE become the fragment's arguments.
 */
public class PlaylistActivity extends AppCompatActivity {
    public FragmentManager fragmentManager = getSupportFragmentManager();
    public PlaylistFragment playlistFragment;

    @Override
    public void onBackPressed() {
        // The bar may be null, for example before the adapter has shown it, and then back acts
        // normally.
        ViewGroup selectionBar = playlistFragment.adapter.overlayToolbar;

        if(selectionBar != null && selectionBar.getVisibility() == View.VISIBLE) {
            playlistFragment.adapter.closeSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1);
        // After the activity is recreated, the fragment manager has already restored the fragment
        // under this tag, so the lookup finds it again.
        playlistFragment = (PlaylistFragment) fragmentManager.findFragmentByTag("FRAGMENT_PLAYLIST");
        Bundle args;

        if(playlistFragment == null) {
            playlistFragment = new PlaylistFragment();
        }
        // Arguments are rebuilt from the intent every time. A missing playlist id becomes -1.
        args = new Bundle();
        args.putLong("KEY_PLAYLIST_ID", getIntent().getLongExtra("KEY_PLAYLIST_ID", -1));
        args.putString("KEY_PLAYLIST_TITLE", getIntent().getStringExtra("KEY_PLAYLIST_TITLE"));
        playlistFragment.setArguments(args);

        // A restored fragment is already in the container, and adding it a second time would fail.
        if(!playlistFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, playlistFragment, "FRAGMENT_PLAYLIST");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        // Without this call, granting the storage request made from this screen would not load the
        // library.
        PlaybackHelper.onStoragePermissionResult(requestCode, grantedResults);
    }
}
