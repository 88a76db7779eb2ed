package app.ui;

import android.view.View;

/**
 * actionId chooses the behaviour: 0 dismisses a PlaylistBackupDialog. The target must match, or
 * the cast fails.
 */
public final class SwitchClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        switch (actionId) {
            case 0:
                PlaylistBackupDialog dialog = (PlaylistBackupDialog) this.target;
                dialog.onDismiss(dialog.dialog);
                break;
        }
    }

    public final int actionId;

    public final Object target;

    public SwitchClickListener(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }
}
