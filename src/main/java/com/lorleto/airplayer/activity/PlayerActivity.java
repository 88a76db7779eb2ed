/*
 * Full-screen player that hosts PlayerFragment in its container and loads a banner into the ad
 * container on every creation. The fragment is added only on first creation, a confirmed delete
 * (request 1) triggers a library rescan, and closing fades the activity out.
 */
package com.lorleto.airplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lorleto.airplayer.R;

import app.playback.MediaActions;

import app.library.TaskRunner;

import app.ui.PlayerFragment;

public class PlayerActivity extends AppCompatActivity {
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        // On recreation the fragment manager restores the existing PlayerFragment, so adding
        // another here would duplicate it.
        if (savedInstanceState == null) {
            final PlayerFragment playerFragment = new PlayerFragment();
            TaskRunner taskRunner = MediaActions.albumArtQueue;
            MediaActions.switchFragment(getSupportFragmentManager(), playerFragment, R.id.fragmentContainer, false);
        }

        MediaActions.loadBannerAd((FrameLayout) findViewById(R.id.adViewContainer), "ca-app-pub-0000000000000000/1111111111");
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An allowed delete (request 1) from the queue screen has removed the rows, so the library is read again.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            MediaActions.scanMediaStore();
        }
    }

    @Override
    public final void finish() {
        super.finish();
        // Replaces the default exit animation with a quick fade, the reverse of the fade-in that
        // BottomFragment.openPlayer starts.
        overridePendingTransition(R.anim.none, R.anim.fade_out_fast);
    }
}
