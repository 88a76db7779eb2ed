/*
 * Applies sleep-timer event keys to SleepTimerDialog. While the dialog is stopped, each key is
 * queued in its view model's pendingEvents for onResume to pass on. Otherwise the sleep-timer key
 * updates the +10 button's visibility.
 */
package app.ui;

import callback.StringCallback;

public class SleepTimerListener implements StringCallback {
    public final SleepTimerDialog fragment;
    @Override
    public void accept(String event) {
        // Keep events for later while the dialog is stopped
        if (fragment.inBackground) {
            fragment.viewModel.pendingEvents.add(event);
            return;
        }
        switch (event) {
            case "LISTENER_SLEEP_TIMER":
                fragment.updateButtonVisibility();
                break;
        }
    }

    public SleepTimerListener(SleepTimerDialog fragment) {
        this.fragment = fragment;
    }
}
