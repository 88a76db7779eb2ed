/*
 * Confirms the removal of a list of files by queueing a RemoveItemsTask on fileTaskQueue, whose
 * result goes to a MultiTaskAdapter of kind 0.
 */
package app.playback;

import android.content.Context;
import android.content.DialogInterface;

import app.library.RemoveItemsTask;

import java.util.List;

public final class RemoveItemsClickListener implements DialogInterface.OnClickListener
{
    public final Context context;
    public final List files;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // A null or empty list submits nothing, but the dialog is dismissed in every case.
        if(files != null && files.size() != 0)
        {
            MediaActions.fileTaskQueue.submit(new RemoveItemsTask(files), new MultiTaskAdapter(context, 0));
        }
        dialog.dismiss();
    }

    public RemoveItemsClickListener(Context context, List files)
    {
        this.context = context;
        this.files = files;
    }
}
