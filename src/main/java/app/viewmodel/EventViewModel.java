package app.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.LinkedHashSet;

/**
 * Keeps the settings event names that arrive while a screen is stopped; the screen replays them
 * when it resumes. A set, so an event that arrives several times is replayed once.
 */
public class EventViewModel extends ViewModel {
    public LinkedHashSet<String> pendingEvents = new LinkedHashSet<>();
}
