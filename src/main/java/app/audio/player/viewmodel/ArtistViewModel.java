package app.audio.player.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the artist screen's tab counts across recreation: index 0 is the tracks tab, index 1 the
 * albums tab.
 */
public class ArtistViewModel extends ViewModel {
    public final List<Integer> counts = new ArrayList<>(Arrays.asList(0, 0));
}
