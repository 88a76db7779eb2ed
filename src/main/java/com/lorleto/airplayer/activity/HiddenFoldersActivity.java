/*
 * Hosts HiddenFoldersFragment in the single-container layout under the tag
 * FRAGMENT_HIDDEN_FOLDERS, reusing an instance restored after recreation. Storage permission
 * results are forwarded to PlaybackHelper.
 */
package com.lorleto.airplayer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorleto.airplayer.R;

import app.playback.PlaybackHelper;
import app.ui.HiddenFoldersFragment;

public class HiddenFoldersActivity extends AppCompatActivity {
    public FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1);
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is reused.
        Fragment hiddenFoldersFragment = (HiddenFoldersFragment) this.fragmentManager.findFragmentByTag("FRAGMENT_HIDDEN_FOLDERS");

        if(hiddenFoldersFragment == null) {
            hiddenFoldersFragment = new HiddenFoldersFragment();
        }

        // Adds the fragment only when it is not yet attached, which prevents a second copy in the
        // container.
        if(!hiddenFoldersFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.container, hiddenFoldersFragment, "FRAGMENT_HIDDEN_FOLDERS");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        // PlaybackHelper decides by requestCode whether this is the storage permission result it
        // handles.
        PlaybackHelper.onStoragePermissionResult(requestCode, grantedResults);
    }
}
