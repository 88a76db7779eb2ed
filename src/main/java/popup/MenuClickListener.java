package popup;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lorleto.airplayer.R;

import app.playback.MediaActions;
import listener.ItemListener;

/**
 * Item clicks of the queue screen's overflow menu (R.menu.menu_item_queue). currentTrack asks the
 * queue screen, through its event 4, to scroll back to the playing track; clearQueue empties the
 * queue; every other item (play, add to playlist, share, ...) acts on the whole queue the way the
 * item menus act on their tracks.
 */
public final class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final Context context;
    public final ItemListener listener;

    public MenuClickListener(Context context, ItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.currentTrack) {
            listener.onActionEvent(4, null);
        } else if (itemId == R.id.clearQueue) {
            MediaActions.clearQueue(context);
        } else {
            MediaActions.handleMenuAction(context, itemId, MediaActions.getQueue());
        }
        return true;
    }
}
