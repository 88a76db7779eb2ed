package app.listener;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lorleto.airplayer.activity.MainActivity;

/**
 * Positive button of the "storage permission required" dialog: opens this app's page in the system
 * settings, where the permission can be granted. MainActivity checks again on resume.
 */
public final class GrantStorageListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public GrantStorageListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
