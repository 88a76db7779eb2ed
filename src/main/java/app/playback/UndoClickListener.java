/*
 * Undo action of the hide-folder snackbar: a click removes the folders that were just hidden,
 * through MediaActions.removeHiddenFolders with the stored context.
 */
package app.playback;

import android.content.Context;
import android.view.View;

import java.util.List;

public  final class UndoClickListener implements View.OnClickListener {
    public final Context context;
    public final List items;

    public UndoClickListener(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        MediaActions.removeHiddenFolders(context, items);
    }
}
