/*
 * Shows EqualizerFragment in the single-container layout under the tag FRAGMENT_EQUALIZER. It adds
 * the fragment only when it is not already attached.
 */
package com.lorleto.airplayer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorleto.airplayer.R;

import app.ui.EqualizerFragment;

public class EqualizerActivity extends AppCompatActivity {
    public FragmentManager fragmentManager;

    public EqualizerActivity() {
        // The manager is fetched in the constructor, which runs before onCreate.
        this.fragmentManager = getSupportFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1);
        // On recreation the manager has restored the fragment under this tag, so it is found here
        // instead of being added again.
        Fragment equalizerFragment = (EqualizerFragment) this.fragmentManager.findFragmentByTag("FRAGMENT_EQUALIZER");

        if(equalizerFragment == null) {
            equalizerFragment = new EqualizerFragment();
        }

        // Skips the transaction when the found fragment is already attached, so the container
        // never holds two copies.
        if(!equalizerFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();

            fragmentTransaction.add(R.id.container, equalizerFragment, "FRAGMENT_EQUALIZER");
            fragmentTransaction.commit();
        }
    }
}
