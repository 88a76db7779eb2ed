/*
 * Shows a list of folder names as checkboxes and tracks which rows the user has ticked. Checked
 * state lives in checkedPositions, keyed by adapter position, rather than in the views, so
 * recycled rows can be rebound correctly. Each click on a checkbox flips its entry and then
 * enables the owning fragment's remove button while at least one row is checked. The name list is
 * copied at construction, so later changes to the caller's list do not reach the adapter.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.airplayer.R;

import app.ui.HiddenFoldersFragment;

import java.util.ArrayList;
import java.util.List;

public class HiddenFolderAdapter extends RecyclerView.Adapter {

    public Context context;
    public HiddenFoldersFragment owner;
    public List<String> folderNames;

    /**
     * Only checked rows are stored (unchecking deletes the key), so size() is the number of
     * checked rows, which updateConfirmButton relies on.
     */
    public SparseBooleanArray checkedPositions = new SparseBooleanArray();

    public HiddenFolderAdapter(Context context, HiddenFoldersFragment owner, List<String> folders) {
        this.context = context;
        this.owner = owner;
        this.folderNames = new ArrayList<>(folders);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_hidden_folder, parent, false);
        return new HiddenFolderHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HiddenFolderHolder folderHolder = (HiddenFolderHolder) holder;
        folderHolder.checkBox.setText(folderNames.get(position));
        // Both branches set the state explicitly because holders are recycled and could otherwise
        // keep another row's tick.
        if(checkedPositions.get(position)){
            folderHolder.checkBox.setChecked(true);
        }else{
            folderHolder.checkBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return folderNames != null ? folderNames.size() : 0;
    }

    public class HiddenFolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public CheckBox checkBox;

        public HiddenFolderHolder(View view) {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.item_hidden_folder_check_box);
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Toggles the entry for this row: a stored row is deleted, an absent one is stored as
            // true.
            if(checkedPositions.get(getAdapterPosition())){
                checkedPositions.delete(getAdapterPosition());
            }else{
                checkedPositions.put(getAdapterPosition(), true);
            }
            // Refreshed after every toggle, e.g. tick two rows then untick one leaves size 1 and
            // the button stays enabled.
            updateConfirmButton();
        }
    }

    public void updateConfirmButton(){
        // Requires owner.removeButton to exist by the time the first checkbox is clicked.
        owner.removeButton.setEnabled(checkedPositions.size() > 0);
    }
}
