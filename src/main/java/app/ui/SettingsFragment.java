/*
 * Settings screen shell: inflates the settings layout with a back button and places a
 * SettingsPreferencesFragment in its container through the child fragment manager.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.playback.MediaActions;

import com.lorleto.airplayer.R;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    public Context context;

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_settings, container, false);

        v.findViewById(R.id.imageViewBack).setId(R.id.imageViewBack);
        v.findViewById(R.id.imageViewBack).setOnClickListener(this);

        final SettingsPreferencesFragment preferencesFragment = new SettingsPreferencesFragment();

        // The child fragment manager ties the preferences list to this fragment's lifecycle, so
        // the list is removed along with this screen.
        MediaActions.switchFragment(getChildFragmentManager(), preferencesFragment, R.id.fragmentSettingsPreferencesContainer,false);

        return v;
    }

    @Override
    public final void onClick(View v) {

        // Back is passed to the activity, so it follows the same path as the system back action.
        if (v.getId() == R.id.imageViewBack) {

            ((Activity) context).onBackPressed();
        }
    }
}
