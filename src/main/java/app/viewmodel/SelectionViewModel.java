package app.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.LinkedHashSet;

/** The selected adapter positions of a fragment's list, in the order they were selected. */
public class SelectionViewModel extends ViewModel {
    public LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<>();
}
