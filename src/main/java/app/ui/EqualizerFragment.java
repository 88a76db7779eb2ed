/*
 * Shows and edits the audio effects held by MusicService.equalizer: an enable switch, bass and
 * virtualizer strength bars, one bar per equalizer band and a preset spinner. User changes go to
 * AppSettings setters and are saved through settings.editor. Changes made elsewhere come back as
 * keys to an EqualizerListener, which stays registered in settings.listeners from onCreateView
 * until onDestroy. While the fragment is stopped, that listener queues keys in the view model and
 * onResume replays them. Without storage permission or an equalizer, onCreate finishes the
 * activity and no view is built.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.player.AppSettings;
import callback.StringCallback;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.viewmodel.EventViewModel;
import com.lorleto.airplayer.MusicService;
import com.lorleto.airplayer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EqualizerFragment extends Fragment
{
    public Context context;
    public AppSettings settings = AppSettings.getInstance();
    public EventViewModel viewModel;
    public Equalizer equalizer;
    public Switch enableSwitch;
    public SeekBar bassBar;
    public SeekBar virtualizerBar;
    public Spinner presetSpinner;
    public LinearLayout bandsContainer;
    /**
     * Maps each band index to the view id generated for that band's seek bar.
     */
    public HashMap<Short, Integer> seekBarIds;
    public TextView virtualizerLabel;
    public TextView bassLabel;
    public StringCallback listener;
    /**
     * Set in onStop and cleared in onResume; while true, EqualizerListener queues keys instead of
     * touching the views.
     */
    public boolean stopped;

    public EqualizerFragment()
    {
        // Read once at construction; a null here makes onCreate close the activity.
        equalizer = MusicService.equalizer;
        seekBarIds = new HashMap<>();
    }

    /**
     * Copies the saved bass strength into the bar and its label, e.g. 40 gives progress 40 and the
     * text "40%". It is called at view creation and for the bass strength key.
     */
    public final void updateBass()
    {
        int bassStrength = settings.bassStrength;
        bassBar.setProgress(bassStrength);
        bassLabel.setText(bassStrength + "%");
    }

    public final void updateVirtualizer()
    {
        int virtualizerStrength = settings.virtualizerStrength;
        virtualizerBar.setProgress(virtualizerStrength);
        virtualizerLabel.setText(virtualizerStrength + "%");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getContext();

        if(!Connectivity.isGranted() || equalizer == null)
        {
            ((Activity) context).finish();
            return;
        }

        viewModel = new ViewModelProvider(this).get(EventViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // onCreate has closed the activity: there is no equalizer to show.
        if(viewModel == null)
        {
            return null;
        }
        View layout = inflater.inflate(R.layout.fragment_equalizer, container, false);
        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.fragment_equalizer_toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Activity activity = (Activity) context;
                activity.onBackPressed();
            }
        });
        toolbar.inflateMenu(R.menu.menu_fragment_equalizer);
        enableSwitch = (Switch) toolbar.findViewById(R.id.equalizer_switch);
        enableSwitch.setChecked(settings.equalizerEnabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The setter runs first and the value stored afterwards is read back from
                // settings, so whatever the setter keeps is what gets persisted.
                settings.setEqualizerEnabled(isChecked);
                settings.editor.putBoolean("SHARED_PREFERENCES_EQUALIZER_ENABLED", settings.equalizerEnabled)
                    .apply();
            }
        });
        bassBar = (SeekBar) layout.findViewById(R.id.fragment_equalizer_seek_bar_bass);
        bassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user write to settings. The programmatic setProgress in
                // updateBass, run when a settings key arrives, does not write the value back.
                if(fromUser)
                {
                    settings.setBassStrength(progress);
                    settings.editor.putInt("SHARED_PREFERENCES_BASS_STRENGTH", settings.bassStrength).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        // Strengths run from 0 to 100, matching the percent label.
        bassBar.setMax(100);

        virtualizerBar = (SeekBar) layout.findViewById(R.id.fragment_equalizer_seek_bar_virtualizer);
        virtualizerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser)
                {
                    settings.setVirtualizerStrength(progress);
                    settings.editor.putInt("SHARED_PREFERENCES_VIRTUALIZER_STRENGTH", settings.virtualizerStrength).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
        virtualizerBar.setMax(100);

        bassLabel = (TextView) layout.findViewById(R.id.fragment_equalizer_text_view_bass);
        virtualizerLabel = (TextView) layout.findViewById(R.id.fragment_equalizer_text_view_virtualizer);
        ScrollView scrollView = (ScrollView) layout.findViewById(R.id.fragment_equalizer_scroll_view);
        presetSpinner = (Spinner) scrollView.findViewById(R.id.fragment_equalizer_spinner);
        bandsContainer = (LinearLayout) layout.findViewById(R.id.fragment_equalizer_linear_layout_bands);
        updateBass();
        updateVirtualizer();
        short bands = equalizer.getNumberOfBands();
        // The Equalizer API gives levels in millibels, so dividing by 100 below shows dB: a range
        // of -1500 to 1500 reads "-15 dB" and "15 dB".
        final short bandLowerLimit = equalizer.getBandLevelRange()[0];
        final short bandHigherLimit = equalizer.getBandLevelRange()[1];

        for(short i = 0; i < bands; i++)
        {
            TextView title = new TextView(context);
            title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            // Center frequencies come in milliHertz, so dividing by 1000 gives Hz, e.g. 60000
            // shows as "60 Hz".
            title.setText((equalizer.getCenterFreq(i) / 1000) + " Hz");
            bandsContainer.addView(title);

            // add the horizontal layout
            LinearLayout layoutView = new LinearLayout(context);
            layoutView.setOrientation(LinearLayout.HORIZONTAL);

            // add lower limit text
            TextView lowerLimit = new TextView(context);
            lowerLimit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lowerLimit.setText((bandLowerLimit / 100) + " dB");

            // add higher limit text
            TextView higherLimit = new TextView(context);
            higherLimit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            higherLimit.setText((bandHigherLimit / 100) + " dB");

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;

            // add the actual seekbar
            int id;

            do
            {
                // A fresh view id is generated for each band bar and recorded in seekBarIds under
                // the band index.
                id = ViewCompat.generateViewId();
            }
            while(seekBarIds.get(id) != null);

            seekBarIds.put(i, id);
            SeekBar seekBar = new SeekBar(context);
            seekBar.setId(id);
            seekBar.setLayoutParams(layoutParams);
            // Seek bars cannot go below zero, so the band level is shifted by the lower limit. For
            // a range of -1500 to 1500, the max is 3000 and a level of 0 sits at progress 1500.
            seekBar.setMax(bandHigherLimit - bandLowerLimit);
            seekBar.setProgress(equalizer.getBandLevel(i) - bandLowerLimit);
            // The listener receives this fragment, the band index and the lower limit.
            seekBar.setOnSeekBarChangeListener(new EqualizerBandListener(this, i, bandLowerLimit));
            seekBar.setEnabled(false);

            layoutView.addView(lowerLimit); // add minDB value
            layoutView.addView(seekBar); // add seekbar
            layoutView.addView(higherLimit); // add max dB value
            bandsContainer.addView(layoutView);
        }

        if(enableSwitch != null)
        {
            enableSwitch.setChecked(settings.equalizerEnabled);
        }

        List<String> presetNames = new ArrayList<>();

        // Preset names are listed in the equalizer's own index order, so a spinner position equals
        // the preset index stored in settings.
        for(short i = 0; i < equalizer.getNumberOfPresets(); i++)
        {
            presetNames.add(equalizer.getPresetName(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, presetNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(adapter);
        presetSpinner.setOnItemSelectedListener(new PresetSelectedListener(this));
        // Selecting the saved preset goes through PresetSelectedListener, just like a user choice.
        presetSpinner.setSelection(settings.equalizerPreset);
        listener = new EqualizerListener(this);
        // Registered only after all views exist, because the listener updates them directly.
        settings.listeners.add(listener);
        // Fills the ad container in the layout with a banner.
        PlaybackHelper.loadBannerAd(context, (FrameLayout) layout.findViewById(R.id.ad_view_container), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        return layout;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared before the replay, so the listener handles the queued keys rather than queuing
        // them again.
        stopped = false;
        // Null when onCreate closed the activity; there is then no listener or queue to replay.
        if(viewModel == null)
        {
            return;
        }
        PlaybackHelper.sortedForEach(listener, viewModel.pendingEvents);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // From here until onResume, keys are queued rather than applied to views that are not
        // visible.
        stopped = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The settings outlive this screen, so its listener goes with it.
        settings.listeners.remove(listener);
    }
}
