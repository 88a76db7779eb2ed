/*
 * Lists settings as rows with an icon, a title and an optional subtitle. A tap dispatches on the
 * tapped item's id: one id starts ClearCacheTask, which clears Glide's disk cache on a worker
 * thread and shows a toast on completion, and another opens the hidden-folders screen through
 * PlaybackHelper. Taps on items with any other id do nothing.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import app.player.AppSettings;
import app.model.SettingItem;
import app.playback.PlaybackHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<SettingItem> settings;

    public SettingsAdapter(Context context, List<SettingItem> settings) {
        // Makes sure the shared settings instance exists
        AppSettings.getInstance();
        this.context = context;
        // Copied so later changes to the caller's list do not reach the adapter without a refresh.
        this.settings = new ArrayList<>(settings);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false);
        return new SettingHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SettingHolder settingHolder = (SettingHolder) holder;
        SettingItem setting = settings.get(position);

        settingHolder.iconView.setImageDrawable(setting.icon);
        settingHolder.titleView.setText(setting.title);

        // A subtitle made only of whitespace hides the view; subtitle must not be null.
        if (setting.subtitle.trim().isEmpty()) {
            settingHolder.subtitleView.setVisibility(View.GONE);
        } else {
            settingHolder.subtitleView.setText(setting.subtitle);
            // Visibility is set again because rows are recycled and the view may have been hidden
            // for an earlier item.
            settingHolder.subtitleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return settings != null ? settings.size() : 0;
    }

    public class SettingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconView;
        public TextView titleView;
        public TextView subtitleView;

        public SettingHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.item_setting_image_view_icon);
            titleView = (TextView) view.findViewById(R.id.item_setting_text_view_title);
            subtitleView = (TextView) view.findViewById(R.id.item_setting_text_view_subtitle);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View sender) {
            // Dispatch uses the item's id field, not the view's id.
            switch (settings.get(getAdapterPosition()).id) {
                case R.id.setting_clear_cache:
                    new ClearCacheTask().execute();
                    break;
                case R.id.setting_hidden_folders:
                    PlaybackHelper.openHiddenFolders(context);
                    break;
            }
        }
    }

    /**
     * Static, so it holds no reference to the adapter or holder. AsyncTask runs doInBackground off
     * the main thread and onPostExecute back on it.
     */
    public static class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void[] params) {
            // Clears the image loader's disk cache, which must happen off the main thread
            Glide imageLoader = Glide.get(App.instance);
            // Throws if doInBackground is called directly on the main thread instead of through
            // execute.
            if (!Util.isOnBackgroundThread()) {
                throw new IllegalArgumentException("You must call this method on a background thread");
            }
            imageLoader.clearDiskCache();
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Runs on the main thread after clearing finishes, so the toast can be shown here.
            Toast.makeText(App.instance, App.instance.getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
        }
    }
}
