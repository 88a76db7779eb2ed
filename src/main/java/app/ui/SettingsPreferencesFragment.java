/*
 * Builds the settings list from an XML preference resource, keeps its controls in step with the
 * static settings in UiConstants, and handles clicks on entries that open screens or run actions.
 * Each list or switch is looked up by key and skipped if absent. Its current value is pushed into
 * the control, and a change listener writes the new value back to UiConstants and returns true so
 * the change is accepted and stored. Clicks on the action entries, matched by key, open the
 * privacy policy or hidden folders screen, clear the image cache, rescan the media store or
 * compose a support email, and then fall through to the default handling.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.library.ClearCacheTask;
import app.library.TaskRunner;
import app.playback.MultiTaskAdapter;
import app.playback.MediaActions;
import app.playback.UiConstants;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.bumptech.glide.Glide;

import java.util.Locale;

public class SettingsPreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    public Context context;

    /**
     * A single runner for this fragment. Clearing the cache calls cancelAll on it before
     * submitting a new task.
     */
    public final TaskRunner taskRunner = new TaskRunner();

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Inflate the preference hierarchy from XML and attach it as the root screen. With a
        // rootKey, the nested screen under that key becomes the root.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        final ListPreference preferenceStartupPage = (ListPreference) findPreference("preference_startup_page");

        if (preferenceStartupPage != null) {

            preferenceStartupPage.setOnPreferenceClickListener(this);
            // The listener updates UiConstants as the change happens, and returning true lets the
            // preference save the new value.
            preferenceStartupPage.setOnPreferenceChangeListener((preference, value) -> { UiConstants.startupPage = (String) value; return true; });
            // findIndexOfValue gives -1 when the stored value is not among the entries, and
            // Math.max turns that into 0. A stored value missing from the list therefore shows the
            // first entry instead of passing an invalid index.
            preferenceStartupPage.setValueIndex(Math.max(0, preferenceStartupPage.findIndexOfValue(String.valueOf(UiConstants.startupPage))));
        }

        final ListPreference preferenceTheme = (ListPreference) findPreference("preference_theme");

        if (preferenceTheme != null) {

            preferenceTheme.setOnPreferenceClickListener(this);
            preferenceTheme.setOnPreferenceChangeListener((preference, value) -> { UiConstants.theme = (String) value; return true; });
            // Same pattern as the startup page: an unknown stored theme falls back to the first
            // entry.
            preferenceTheme.setValueIndex(Math.max(0, preferenceTheme.findIndexOfValue(String.valueOf(UiConstants.theme))));
        }

        final SwitchPreferenceCompat preferenceResumeFocus = (SwitchPreferenceCompat) findPreference("preference_resume_focus");

        if (preferenceResumeFocus != null) {
            // The switch is set from UiConstants, so the in-memory setting is what the user sees.
            preferenceResumeFocus.setChecked(UiConstants.resumeFocus);
            preferenceResumeFocus.setOnPreferenceClickListener(this);
            preferenceResumeFocus.setOnPreferenceChangeListener((preference, value) -> { UiConstants.resumeFocus = (Boolean) value; return true; });
        }

        final SwitchPreferenceCompat preferencePlayGapless = (SwitchPreferenceCompat) findPreference("preference_gapless_playback");

        if (preferencePlayGapless != null) {
            preferencePlayGapless.setChecked(UiConstants.gaplessPlayback);
            preferencePlayGapless.setOnPreferenceClickListener(this);
            preferencePlayGapless.setOnPreferenceChangeListener((preference, value) -> { UiConstants.gaplessPlayback = (Boolean) value; return true; });
        }

        final SwitchPreferenceCompat preferenceDynamicTheme = (SwitchPreferenceCompat) findPreference("preference_dynamic_background");

        if (preferenceDynamicTheme != null) {
            preferenceDynamicTheme.setChecked(UiConstants.showArtwork);
            preferenceDynamicTheme.setOnPreferenceClickListener(this);
            // This switch's key names a dynamic background, but the value it writes goes to
            // showArtwork.
            preferenceDynamicTheme.setOnPreferenceChangeListener((preference, value) -> { UiConstants.showArtwork = (Boolean) value; return true; });
        }

        final Preference preferenceAppInfo = findPreference("preference_app_info");

        /* Show the app name and version. */
        if (preferenceAppInfo != null) {

            String info = getString(R.string.app_name).concat(" v2.12");

            // The summary is set only when it differs, so nothing is updated when the text is
            // already current.
            if (!TextUtils.equals(info, preferenceAppInfo.getSummary())) {

                preferenceAppInfo.setSummary(info);
            }
        }
    }

    /**
     * The preferences given this fragment as their click listener are handled like any other
     * click on the list.
     */
    @Override
    public final boolean onPreferenceClick(@NonNull Preference preference) {
        return onPreferenceTreeClick(preference);
    }

    @Override
    public final boolean onPreferenceTreeClick(@NonNull Preference preference) {

        // Every preference that reaches here must have a key, since a switch on a null String
        // throws a NullPointerException.
        switch (preference.getKey()) {
            case "preference_privacy_policy":

                MediaActions.showFragment((AppCompatActivity) context, new PrivacyPolicyFragment());

                break;

            case "preference_hidden_folders":

                MediaActions.showFragment((AppCompatActivity) context, new HiddenFoldersFragment());

                break;

            case "preference_clear_cache":

                // Glide's memory cache is cleared right away on the calling thread. The rest of
                // the clearing is submitted as a ClearCacheTask, with a MultiTaskAdapter on this
                // fragment receiving its result.
                Glide.get(context).clearMemory();

                taskRunner.cancelAll();
                taskRunner.submit(new ClearCacheTask(context, 0), new MultiTaskAdapter(this, 9));

                break;

            case "preference_reload_library":

                MediaActions.scanMediaStore();

                // The snackbar is shown as soon as scanMediaStore returns.
                MediaActions.showSnackbar(context, getString(R.string.reloaded_library)).show();
                break;

            case "preference_send_email":

                // ACTION_SENDTO with a bare mailto: URI limits the choices to email apps. The
                // recipient and subject are passed as extras, and the subject is formatted in the
                // default locale.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "RE: %s v%s", App.instance.getString(R.string.app_name), "2.12"));
                startActivity(Intent.createChooser(emailIntent, "Send email"));
        }

        // Every branch reaches the default handling, so the framework can still act on the
        // preference, such as opening a nested screen or an attached fragment.
        return super.onPreferenceTreeClick(preference);
    }
}
