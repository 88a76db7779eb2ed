package listener;

import android.view.View;

/**
 * Receives the events of a list row: a tap, a long press that toggles the row's selection, a tap
 * on the row's menu view, and the numbered events of the list (1 starts a drag, 2 opens the menu
 * for the selection, 3 clears the selection).
 */
public interface ItemListener {

    void onItemClick(int position);

    void onItemRemove(int position);

    void onItemLongClick(View view, int position);

    void onActionEvent(int action, Object data);
}
