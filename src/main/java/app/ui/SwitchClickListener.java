package app.ui;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import app.textfield.PasswordHolder;

/**
 * actionId chooses the behaviour. 0 dismisses a PlaylistBackupDialog, and any other value toggles
 * the password visibility of a PasswordHolder. The target must match, or the cast fails.
 */
public final class SwitchClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0:
                PlaylistBackupDialog dialog = (PlaylistBackupDialog) this.target;
                dialog.onDismiss(dialog.dialog);
                break;
            default:
                PasswordHolder holder = (PasswordHolder) this.target;
                if (holder.passwordField != null) {
                    // The cursor end is saved before the transformation changes and restored after
                    // it. getSelectionEnd gives -1 when there is no selection, hence the check.
                    int selectionEnd = holder.passwordField.getSelectionEnd();
                    // Toggle between hidden and visible password text
                    holder.passwordField.setTransformationMethod(
                            holder.passwordField != null && holder.passwordField.getTransformationMethod()
                                    instanceof PasswordTransformationMethod ?
                                    null : PasswordTransformationMethod.getInstance());
                    if (selectionEnd >= 0) {
                        holder.passwordField.setSelection(selectionEnd);
                    }
                    holder.refresh();
                }
        }
    }

    public final int actionId;

    public final Object target;

    public SwitchClickListener(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }
}
