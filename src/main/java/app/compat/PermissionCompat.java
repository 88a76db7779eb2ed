/*
 * Wraps Activity calls from specific API levels in small static holders and provides a permission
 * request that works across versions. requestPermissions first rejects any null or empty
 * permission name. On API 23 and up, an activity implementing PermissionRequestCodeValidator vets
 * the request code before Activity.requestPermissions is called. On older versions no dialog is
 * shown; if the activity implements PermissionResultListener, the current grant state of each
 * permission is read from PackageManager and delivered to it on the main thread, and otherwise
 * nothing happens.
 */
package app.compat;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;

import androidx.core.content.ContextCompat;

/**
 * Extending ContextCompat makes its static helpers reachable through this class too.
 */
public final class PermissionCompat extends ContextCompat {

    /**
     * Always 0, assigned in the static block below.
     */
    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    /**
     * Each method forwards one call to Activity; the shared-element transition methods used here
     * exist from API 21.
     */
    public static final class Api21Impl {

        public static void finishAfterTransition(Activity activity) {
            activity.finishAfterTransition();
        }

        public static void postponeEnter(Activity activity) {
            activity.postponeEnterTransition();
        }

        public static void setEnterCallback(Activity activity, SharedElementCallback enterCallback) {
            activity.setEnterSharedElementCallback(enterCallback);
        }

        public static void setExitCallback(Activity activity, SharedElementCallback exitCallback) {
            activity.setExitSharedElementCallback(exitCallback);
        }

        public static void startPostponedEnter(Activity activity) {
            activity.startPostponedEnterTransition();
        }
    }

    /**
     * finishAffinity and the options-taking start methods exist from API 16.
     */
    public static final class Api16Impl {

        public static void finishAffinityCompat(Activity activity) {
            activity.finishAffinity();
        }

        public static void startActivityForResultCompat(Activity activity, Intent intent, int requestCode,
                                                        Bundle options) {
            activity.startActivityForResult(intent, requestCode, options);
        }

        public static void startIntentSenderForResultCompat(Activity activity, IntentSender intent,
                                                            int requestCode, Intent fillInIntent, int flagsMask, int flagsValues,
                                                            int extraFlags, Bundle options) throws IntentSender.SendIntentException {
            activity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask,
                    flagsValues, extraFlags, options);
        }
    }

    public static final class Api23Impl {

        /**
         * Takes Object and casts, so any argument that is not an OnSharedElementsReadyListener
         * throws ClassCastException.
         */
        public static void notifySharedElementsReady(Object sharedElementCallbackOnReady) {
            ((SharedElementCallback.OnSharedElementsReadyListener) sharedElementCallbackOnReady)
                    .onSharedElementsReady();
        }

        public static void requestPermissionsInternal(Activity activity, String[] permissions,
                                                      int requestCode) {
            activity.requestPermissions(permissions, requestCode);
        }

        public static boolean shouldShowRationale(Activity activity, String permission) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
    }

    public interface PermissionRequestCodeValidator {

        /**
         * Receives the request code on API 23 and up, before the system request is made.
         */
        void validateRequestPermissionsRequestCode(int requestCode);
    }

    public interface PermissionResultListener {

        /**
         * Entries pair by index: grantResults[i] belongs to permissions[i], as the pre-23 path
         * below fills them.
         */
        void onRequestPermissionsResult(int requestCode, String[] permissions,
                                        int[] grantResults);
    }

    public static void requestPermissions(final Activity activity,
                                          final String[] permissions,
                                          final int requestCode) {
        // Validation runs on every version, so an array such as {"a", ""} throws before any
        // request; an empty array passes, and a null array throws NullPointerException here.
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException("Permission request for permissions "
                        + Arrays.toString(permissions) + " must not contain null or empty values");
            }
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity instanceof PermissionRequestCodeValidator) {
                final PermissionRequestCodeValidator validator = (PermissionRequestCodeValidator) activity;
                validator.validateRequestPermissionsRequestCode(requestCode);
            }
            Api23Impl.requestPermissionsInternal(activity, permissions, requestCode);
        } else if (activity instanceof PermissionResultListener) {
            // Before runtime permissions, report the install-time grant state on the main thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            // Posted rather than called directly, so the listener runs on a later main-loop turn
            // even when requestPermissions is called on the main thread.
            handler.post(() -> {
                final int[] results = new int[permissions.length];

                final PackageManager packageManager = activity.getPackageManager();
                final String packageName = activity.getPackageName();

                final int permissionCount = permissions.length;
                for (int i = 0; i < permissionCount; i++) {
                    // checkPermission gives PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for
                    // each name.
                    results[i] = packageManager.checkPermission(permissions[i], packageName);
                }

                ((PermissionResultListener) activity).onRequestPermissionsResult(
                        requestCode, permissions, results);
            });
        }
    }
}
