package com.lorleto.airplayer.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AppSettings;
import app.ui.adapter.PlaylistAdapter;

/**
 * The playlist picker that PlaybackHelper.openAddToPlaylist starts. It lists the playlists with
 * the pending tracks (AppSettings.pendingTracks), so a tap on a row appends those tracks to that
 * playlist and closes this screen (PlaylistAdapter's pick mode).
 */
public class PlaylistsAddActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public PlaylistAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings settings = AppSettings.getInstance();
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Not one of the main activity's screens, so no screen id is passed.
        adapter = new PlaylistAdapter(this, View.NO_ID, settings.playlists, settings.pendingTracks);
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
    }
}
