package app.playback;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorleto.airplayer.App;

/**
 * Storage permission of the older screens. The request uses request code 0, the only code that
 * PlaybackHelper.onStoragePermissionResult accepts, so a grant loads the library.
 */
public class Connectivity {

    public static boolean isGranted() {
        return ContextCompat.checkSelfPermission(App.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * context must be an Activity, since the system dialog is started from it.
     */
    public static void requestPermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }
}
