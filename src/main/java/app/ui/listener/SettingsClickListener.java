/*
 * Opens SettingsActivity when its view is clicked.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import com.lorleto.airplayer.activity.MainActivity;
import com.lorleto.airplayer.activity.SettingsActivity;

public class SettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The intent is built on MainActivity.context and started from the activity held by this
        // listener.
        Intent settingsIntent = new Intent(MainActivity.context, SettingsActivity.class);
        activity.startActivity(settingsIntent);
    }
}
