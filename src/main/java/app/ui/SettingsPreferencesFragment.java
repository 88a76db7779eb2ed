package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.library.ClearCacheTask;
import app.library.TaskRunner;
import app.playback.MultiTaskAdapter;
import app.playback.PlaybackHelper;
import app.playback.UiConstants;
import app.preference.PreferenceInflater;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import java.util.Locale;

/**
 * Preference list for the settings screen; clicks are dispatched by preference key.
 */
public class SettingsPreferencesFragment extends androidx.preference.b_2 implements Preference.d_2 {

    public Context context;

    /**
     * A runner owned by this fragment, used for cache clearing.
     */
    public final TaskRunner taskRunner = new TaskRunner();

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public final void g(String rootKey) {

        // Inflate the preference hierarchy from XML and attach it as the root screen.
        androidx.preference.e preferenceManager = d;

        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        Context themedContext = requireContext();

        preferenceManager.e = true;

        PreferenceInflater preferenceInflater = new PreferenceInflater(themedContext, preferenceManager);
        XmlResourceParser parser = themedContext.getResources().getXml(R.xml.preferences);

        Preference root;

        // The finally block closes the XML parser even when inflation throws.
        try {
            root = preferenceInflater.inflate(parser);
        } finally {
            parser.close();
        }

        // The root element of R.xml.preferences must be a PreferenceScreen; otherwise this cast
        // throws ClassCastException.
        PreferenceScreen screen = (PreferenceScreen) root;
        Preference target = screen;

        target.p(preferenceManager);

        SharedPreferences.Editor editor = preferenceManager.d;

        if (editor != null) {
            editor.apply();
        }

        preferenceManager.e = false;

        // With a rootKey, the nested screen under that key becomes the root. A null lookup result
        // also fails the instanceof check and throws.
        if (rootKey != null) {

            target = screen.D(rootKey);

            if (!(target instanceof PreferenceScreen)) {
                throw new IllegalArgumentException(android.support.v4.media.a_2.o("Preference object with key ", rootKey,
                        " is not a PreferenceScreen"));
            }
        }

        PreferenceScreen newScreen = (PreferenceScreen) target;
        androidx.preference.e manager = d;
        PreferenceGroup currentScreen = manager.g;

        boolean changed;

        if (newScreen != currentScreen) {

            if (currentScreen != null) {
                currentScreen.s();
            }

            manager.g = newScreen;
            changed = true;

        } else {
            changed = false;
        }

        if (changed && newScreen != null) {

            f = true;

            if (this.g && !i.hasMessages(1)) {
                i.obtainMessage(1).sendToTarget();
            }
        }

        // Each preference may be absent from the XML, so every lookup is null-checked before use.
        final ListPreference preferenceStartupPage = (ListPreference) a("preference_startup_page");

        if (preferenceStartupPage != null) {

            preferenceStartupPage.g = this;
            // A negative index from the lookup is clamped to 0, which selects the first entry.
            preferenceStartupPage.G(Math.max(0, preferenceStartupPage.D(String.valueOf(UiConstants.lastSelectionId))));
        }

        final ListPreference preferenceTheme = (ListPreference) a("preference_theme");

        if (preferenceTheme != null) {

            preferenceTheme.g = this;
            preferenceTheme.G(Math.max(0, preferenceTheme.D(String.valueOf(UiConstants.lastTitle))));
        }

        final SwitchPreferenceCompat preferenceResumeFocus = (SwitchPreferenceCompat) a("preference_resume_focus");

        if (preferenceResumeFocus != null) {
            preferenceResumeFocus.D(UiConstants.lastShuffle);
            preferenceResumeFocus.g = this;
        }

        final SwitchPreferenceCompat preferencePlayGapless = (SwitchPreferenceCompat) a("preference_gapless_playback");

        if (preferencePlayGapless != null) {
            preferencePlayGapless.D(UiConstants.lastMuted);
            preferencePlayGapless.g = this;
        }

        final SwitchPreferenceCompat preferenceDynamicTheme = (SwitchPreferenceCompat) a("preference_dynamic_background");

        if (preferenceDynamicTheme != null) {
            preferenceDynamicTheme.D(UiConstants.lastRepeat);
            preferenceDynamicTheme.g = this;
        }

        final Preference preferenceAppInfo = a("preference_app_info");

        /* Show the app name and version. */
        if (preferenceAppInfo != null) {

            String info = getString(R.string.app_name).concat(" v2.12");

            // The text is assigned only when it differs from the current value.
            if (!TextUtils.equals(info, preferenceAppInfo.j)) {

                preferenceAppInfo.j = info;
                preferenceAppInfo.l();
            }
        }
    }

    @Override
    public final boolean e(@NonNull Preference preference) {

        // Cases are key strings from the preferences XML. Every path, including unmatched keys,
        // returns the superclass result.
        switch (preference.n) {
            case "preference_privacy_policy":

                PlaybackHelper.showFragment((androidx.appcompat.app.k_2) context, new PrivacyPolicyFragment());

                break;

            case "preference_hidden_folders":

                PlaybackHelper.showFragment((androidx.appcompat.app.k_2) context, new HiddenFoldersFragment());

                break;

            case "preference_clear_cache":

                com.bumptech.glide.b_2.c(context).b();

                // Pending work on this runner is cancelled before a new clear task is queued.
                taskRunner.cancelAll();
                taskRunner.submit(new ClearCacheTask(context, 0), new MultiTaskAdapter(this, 9));

                break;

            case "preference_reload_library":

                PlaybackHelper.scanMediaStore();

                // Rescanning is followed by a confirmation snackbar.
                PlaybackHelper.showSnackbar(context, getString(R.string.reloaded_library)).l();
                break;

            case "preference_send_email":

                // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. As the
                // last case, it needs no break.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "RE: %s v%s", App.instance.getString(R.string.app_name), "2.12"));
                startActivity(Intent.createChooser(emailIntent, "Send email"));
        }

        return super.e(preference);
    }
}
