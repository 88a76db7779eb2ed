/*
 * Enables a button only while the watched text has a non-whitespace character, so "   " disables
 * it and " a " enables it; the other two callbacks do nothing.
 */
package app.playback;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public  final class NonBlankTextWatcher implements TextWatcher {
    public final Button button;

    public NonBlankTextWatcher(Button button) {
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.button.setEnabled(!s.toString().trim().isEmpty());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
