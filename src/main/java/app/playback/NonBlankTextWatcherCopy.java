/*
 * Applies the same rule as NonBlankTextWatcher for the rename-playlist dialog: after each text
 * change the button is enabled only if the trimmed text is not empty.
 */
package app.playback;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

public  final class NonBlankTextWatcherCopy implements TextWatcher {
    public final Button button;

    public NonBlankTextWatcherCopy(Button button) {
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
