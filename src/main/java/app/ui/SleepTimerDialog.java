/*
 * Runs a sleep timer that pauses playback when a countdown ends, inside a dialog whose text field
 * holds minutes while idle and the formatted remaining time while running. The countdown timer,
 * remaining time, input view and running flag are static, so a dialog opened later sees a timer
 * started by an earlier one. onCreate seeds remainingMillis from the saved delay, 30 minutes by
 * default, unless a timer is running. onCreateDialog builds the view, and onStart then wires the
 * start/stop and +10 buttons, which getButton returns only once the dialog is shown. A
 * SleepTimerListener registered on the first start keeps the +10 button's visibility in step with
 * the shared running flag.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import callback.StringCallback;
import app.player.AppSettings;
import app.viewmodel.EventViewModel;
import app.playback.PlaybackHelper;

import java.util.concurrent.TimeUnit;

public class SleepTimerDialog extends DialogFragment {
    public StringCallback listener;
    public Context context;
    /**
     * Static, so a running countdown outlives this dialog instance.
     */
    public static CountDownTimer countDownTimer;
    /**
     * Milliseconds left while running; while idle, the preset duration shown as minutes.
     */
    public static long remainingMillis;
    public static EditText timerInput;
    /**
     * Static running flag that decides whether the dialog offers start or stop and whether the +10
     * button is shown.
     */
    public static boolean timerRunning;
    public AlertDialog dialog;
    public Button startStopButton;
    /**
     * True between onStop and onResume; SleepTimerListener queues events in the view model while
     * it is set.
     */
    public boolean inBackground;
    public AppSettings appState = AppSettings.getInstance();
    public Button neutralButton;
    public EventViewModel viewModel;
    public android.widget.Toast toast;
    /**
     * Source of the saved delay read in onCreate.
     */
    public SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.instance);

    /**
     * Cancels the previous toast first, so quick successive messages replace each other instead of
     * stacking up.
     */
    public static void showToast(SleepTimerDialog fragment, String text) {
        if (fragment.toast != null) {
            fragment.toast.cancel();
        }
        fragment.toast = android.widget.Toast.makeText(App.instance, text, android.widget.Toast.LENGTH_SHORT);
        fragment.toast.show();
    }

    public static long minutesToMillis(long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each non-empty edit stores the typed minutes as the saved delay; text that parseInt
            // rejects throws and is skipped by the catch.
            if (s.length() > 0) {
                try {
                    appState.editor
                            .putInt("SHARED_PREFERENCES_SLEEP_TIMER_DELAY", Integer.parseInt(s.toString()))
                            .apply();
                } catch (Exception ignored) {}
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        viewModel = new ViewModelProvider(this).get(EventViewModel.class);
        // A running timer keeps its remaining time; otherwise the saved delay becomes the preset,
        // for example 45 minutes gives 2,700,000 ms.
        if (!timerRunning) {
            remainingMillis = minutesToMillis(preferences.getInt("SHARED_PREFERENCES_SLEEP_TIMER_DELAY", 30));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = View.inflate(context, R.layout.fragment_sleep_timer_content_view, null);
        // Stored in the static field so the countdown callbacks and the button handlers update
        // this same view.
        timerInput = contentView.findViewById(R.id.fragment_sleep_timer_edit_text);
        timerInput.addTextChangedListener(textWatcher);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(App.instance.getString(R.string.sleep_timer_capital))
                .setView(contentView)
                .setNeutralButton(new StringBuilder("+10 ").append(getString(R.string.minutes)).toString(), null)
                .setNegativeButton(App.instance.getString(R.string.close_capital), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (timerRunning) {
            try {
                // Example: with 90,000 ms left, formatDuration receives 90000 as an int.
                timerInput.setText(PlaybackHelper.formatDuration(
                        (int) remainingMillis
                ));
            } catch (Exception e) {

            }
            // Disabled while running so the displayed countdown cannot be edited.
            timerInput.setEnabled(false);
            builder.setPositiveButton(App.instance.getString(R.string.stop_capital), null);
        } else {
            // Idle: shows remainingMillis as whole minutes, which is the preset set in onCreate.
            updateTimerText();
            timerInput.setEnabled(true);
            builder.setPositiveButton(App.instance.getString(R.string.start_capital), null);
        }

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onStart, so appState no longer holds this destroyed
        // fragment through it.
        appState.listeners.remove(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
        // Passes the events SleepTimerListener queued while the dialog was stopped to
        // PlaybackHelper.sortedForEach along with the listener.
        PlaybackHelper.sortedForEach(listener, viewModel.pendingEvents);
    }

    @Override
    public void onStart() {
        super.onStart();
        // One listener for the fragment's life: added on the first start, removed in onDestroy.
        if (listener == null) {
            listener = new SleepTimerListener(this);
            appState.listeners.add(listener);
        }
        // After super.onStart the dialog has been shown, so getButton returns the buttons created
        // by the builder.
        neutralButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelled first, so the restart below replaces the running countdown instead of
                // adding a second one.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Add ten minutes, capped at 1440 minutes (one day)
                long newTime = remainingMillis + minutesToMillis(10);
                int newMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(newTime);
                if (newMinutes > 1440) {
                    newTime = minutesToMillis(1440);
                }
                startTimer(newTime);
            }
        });
        // Hides the +10 button unless a timer is running.
        updateButtonVisibility();
        startStopButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!timerRunning) {
                    String minutes = timerInput.getText().toString();
                    // Empty text cannot be parsed, so it is rejected with a toast before parseInt
                    // runs.
                    if (minutes.isEmpty()) {
                        showToast(SleepTimerDialog.this, App.instance.getString(R.string.enter_a_valid_number));
                        return;
                    }
                    int number = Integer.parseInt(minutes);
                    if (number > 1440) {
                        showToast(SleepTimerDialog.this, App.instance.getString(R.string.enter_a_number_less_than) + " " + 1440);
                        return;
                    }
                    startTimer(minutesToMillis(number));
                    // startTimer has already set the static state, and the countdown keeps running
                    // after the dialog closes.
                    dismiss();
                    showToast(
                            SleepTimerDialog.this,
                        App.instance.getString(R.string.sleep_timer_started_for) + " " + number + " " +
                                PlaybackHelper.pluralize(number, App.instance.getString(R.string.minute), App.instance.getString(R.string.minutes))
                    );
                } else {
                    timerRunning = false;
                    timerInput.setEnabled(true);
                    // Stopping resets the preset to 30 minutes rather than to the saved delay.
                    remainingMillis = minutesToMillis(30);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    updateTimerText();
                    startStopButton.setText(App.instance.getString(R.string.start_capital));
                    SleepTimerDialog.this.dialog.dismiss();
                    showToast(SleepTimerDialog.this, App.instance.getString(R.string.sleep_timer_stopped));
                }
                // Both branches announce the state change through appState.
                appState.notifyListeners("LISTENER_SLEEP_TIMER");
                updateButtonVisibility();
            }
        });
    }

    /**
     * Marks the timer running, locks the input, switches the button label to stop and starts a
     * countdown that ticks every second over durationMillis. onStart must have run first, because
     * startStopButton is assigned there.
     */
    public void startTimer(long durationMillis) {
        timerRunning = true;
        timerInput.setEnabled(false);
        startStopButton.setText(App.instance.getString(R.string.stop_capital));
        remainingMillis = durationMillis;
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick rewrites the shared remaining time, so a dialog opened mid-countdown
                // shows the current value.
                remainingMillis = millisUntilFinished;
                try {
                    timerInput.setText(PlaybackHelper.formatDuration((int) remainingMillis));
                } catch (Exception ignored) {}
            }

            @Override
            public void onFinish() {
                // On finish, playback is paused and then both the preset and the saved delay are
                // reset to 30 minutes.
                PlaybackHelper.pausePlayback();
                timerRunning = false;
                remainingMillis = minutesToMillis(30);
                appState.editor.putInt("SHARED_PREFERENCES_SLEEP_TIMER_DELAY", 30).apply();
                updateTimerText();
                try {
                    timerInput.setEnabled(true);
                } catch (Exception e) {

                }
                try {
                    startStopButton.setText(App.instance.getString(R.string.start_capital));
                } catch (Exception ignored) {}
                // Announced like a manual stop, so listeners can hide the +10 button.
                appState.notifyListeners("LISTENER_SLEEP_TIMER");
                showToast(SleepTimerDialog.this, App.instance.getString(R.string.sleep_timer_finished));
            }
        }.start();
    }

    public void updateTimerText() {
        try {
            // Truncates to whole minutes: 150,000 ms shows as 2.
            timerInput.setText(String.valueOf((int) TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
        } catch (Exception ignored) {

        }
    }

    /**
     * Depends on neutralButton having been fetched in onStart.
     */
    public final void updateButtonVisibility() {
        if (timerRunning) {
            neutralButton.setEnabled(true);
            neutralButton.setVisibility(View.VISIBLE);
        } else {
            neutralButton.setEnabled(false);
            neutralButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here until onResume, the listener queues events instead of touching the views.
        inBackground = true;
    }
}
