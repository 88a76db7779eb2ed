package app.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.list.ListItem;

/** Keeps the search results across recreation of the search screen. Never null. */
public class SearchViewModel extends ViewModel {
    public List<ListItem> results = new ArrayList<>();
}
