/*
 * Runs when backup or import work finishes. A positive sizeFlag refreshes the Android Auto
 * playlist list first. Then, if the dialog is still attached, it hides the positive button, shows
 * the accumulated message and sets a completed title that matches the dialog type.
 */
package app.ui;

import android.view.View;

import com.lorleto.airplayer.R;

import app.playback.MediaActions;

import java.util.Objects;

public final class CompletionRunnable implements Runnable {
    public CompletionRunnable(PlaylistBackupDialog owner, int sizeFlag, StringBuilder messageBuilder) {
        this.owner = owner;
        this.sizeFlag = sizeFlag;
        this.messageBuilder = messageBuilder;
    }

    @Override
    public void run() {
        PlaylistBackupDialog backupDialogFragment = this.owner;
        int i = this.sizeFlag;
        final StringBuilder sb = this.messageBuilder;
        Objects.requireNonNull(backupDialogFragment);
        if (i > 0) {
            MediaActions.notifyAndroidAuto(MediaActions.listPlaylists(), true);
        }
        // A null context means the fragment is detached, and getString would throw, so every view
        // update is skipped in that case.
        if (backupDialogFragment.getContext() != null) {
            backupDialogFragment.positiveButton.setEnabled(false);
            backupDialogFragment.positiveButton.setVisibility(View.GONE);
            backupDialogFragment.statusText.setText(sb.toString());
            backupDialogFragment.statusText.setVisibility(View.VISIBLE);
            backupDialogFragment.dialog.setTitle(backupDialogFragment.getString(backupDialogFragment.type.equals("TYPE_IMPORT") ? R.string.import_completed : R.string.backup_completed));
        }
    }

    public final PlaylistBackupDialog owner;
    public final int sizeFlag;
    public final StringBuilder messageBuilder;
}
