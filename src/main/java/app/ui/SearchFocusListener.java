/*
 * Focus listener for the search field. It records the focus state on the owning SearchFragment
 * and, when focus is gained, asks the input method manager to show the soft keyboard for the
 * focused view, using owner.context.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class SearchFocusListener implements View.OnFocusChangeListener {

    public final SearchFragment owner;

    public SearchFocusListener(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        owner.searchFocused = hasFocus;
        if (hasFocus) {
            View view = v.findFocus();
            InputMethodManager imm = (InputMethodManager) owner.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null, in which case no keyboard request is made.
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        }
    }
}
