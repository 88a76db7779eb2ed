/*
 * Runs once the delete dialog is confirmed and ignores the value it receives. It opens the track
 * deletion dialog for the list the menu listener last stored, and needs the fragment context to be
 * an AppCompatActivity.
 */
package app.ui;

import app.playback.PlaybackHelper;

import callback.StringCallback;

public class DeleteConfirmListener implements StringCallback
{
    public final AlbumMenuListener menuListener;

    public DeleteConfirmListener(AlbumMenuListener listener)
    {
        this.menuListener = listener;
    }

    @Override
    public void accept(String value) {
        PlaybackHelper.showDeleteTracksDialog((androidx.appcompat.app.AppCompatActivity) menuListener.fragment.context, menuListener.tracks);
    }
}
