/*
 * Shows a dialog listing media routes from MediaRouter, lets the user switch route, and shows
 * connection status with a volume slider that drives either the Cast session or the device's music
 * stream. onCreate builds the router, selector, callback, adapter and views in that order. The
 * router callback keeps the list fresh through updateRouteList, and onRouteChanged also refreshes
 * status and volume. castSession is refreshed only by updateConnectionStatus, and isCastActive
 * reads it to choose between the cast and local volume paths. onStart and onStop tie the volume
 * broadcast receiver and the router callback to the dialog being started.
 */
package cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CastRouteAdapter;
import app.diff.RouteDiffCallback;
import app.playback.MediaActions;
import listener.ItemListener;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.MediaService;
import com.lorleto.airplayer.R;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;

// Route chooser dialog that also shows the connection status and a volume control.
public final class CastChooserDialog extends AppCompatDialog implements View.OnClickListener, ItemListener
{
    public ImageView volumeIcon;
    public MediaRouteSelector routeSelector;
    public MediaRouter router;
    public MediaRouter.Callback routeCallback;
    /**
     * Last session read by updateConnectionStatus and may be null; the cast volume paths reach it
     * only after isCastActive, which tests it for null.
     */
    public CastSession castSession;
    /**
     * Its routes list is the one shown; updateRouteList replaces it and onItemClick indexes into
     * it by adapter position.
     */
    public CastRouteAdapter routeAdapter;
    public TextView statusText;
    public SeekBar volumeSeekBar;
    public AudioManager audioManager;
    /**
     * Built in onCreate, so onStart relies on onCreate having run first.
     */
    public IntentFilter volumeFilter;
    /**
     * A single instance, so onStop unregisters exactly what onStart registered.
     */
    public final VolumeReceiver volumeReceiver = new VolumeReceiver();
    public final Context context;

    public CastChooserDialog(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * The adapter's action, remove and long-click events are ignored; only onItemClick acts.
     */
    @Override
    public final void onActionEvent(int position, Object item)
    {

    }

    @Override
    public final void onItemRemove(int position)
    {

    }

    @Override
    public final void onItemLongClick(View view, int position)
    {

    }

    /**
     * True only for a session that is connected or still connecting, while the current route is a
     * remote playback route whose id contains "cast"; otherwise volume goes to the local device.
     */
    public final boolean isCastActive()
    {
        MediaRouter.RouteInfo currentRoute = router.getSelectedRoute();
        // The session checks short-circuit on null, and the id test is a substring match, so any
        // route whose id contains "cast" anywhere qualifies.
        return castSession != null && (castSession.isConnected() || castSession.isConnecting()) && currentRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE && currentRoute.getId().contains("cast");
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        try {
            // unregisterReceiver throws for a receiver that isn't registered; both calls drop such
            // exceptions, so a failed register only leaves the slider without broadcast updates.
            context.registerReceiver(volumeReceiver, volumeFilter);
        } catch (Exception e) {}
        // Re-adds the callback with the same flags as onCreate after onStop removed it, so route
        // events reach the list only while the dialog is started.
        router.addCallback(routeSelector, routeCallback, 4);
    }

    @Override
    public final void onStop()
    {
        try {
            context.unregisterReceiver(volumeReceiver);
        } catch (Exception e) {}
        // Pairs with onStart; without it the router would keep calling into this dialog after it
        // is stopped.
        router.removeCallback(routeCallback);
        super.onStop();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Captured before selectRoute, so isTheSameType and the flags below compare the tapped
        // route with the previous route, not the new one.
        MediaRouter.RouteInfo selectedRoute = router.getSelectedRoute();
        MediaRouter.RouteInfo targetRoute = routeAdapter.routes.get(position);

        // If the chosen route is the selected one and of the same type, do nothing.
        boolean isTheSameType = targetRoute.getPlaybackType() == selectedRoute.getPlaybackType();
        // Both id and playback type must match; a route with the same id but another type is still
        // selected.
        if (targetRoute.getId().equals(selectedRoute.getId()) && isTheSameType) {
            return;
        }
        router.selectRoute(targetRoute);

        // A route counts as default if it is the default route or the bluetooth route.
        boolean isDefault = targetRoute.isDefault();
        if (!isDefault) {
            isDefault = targetRoute.isBluetooth();
        }
        // Example: while casting, tapping the phone's default route gives isDefault true and
        // isTheSameType false, so this is true.
        boolean isConnectingToDefaultFromDifferentType = isDefault && isTheSameType == false;
        // True when both the tapped and the previous route are remote, that is, a move between two
        // remote routes with different ids, since an equal id already returned above.
        boolean isReconnect = targetRoute.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE && isTheSameType;

        // Only while playing: moving back to a local route resumes playback through playOrResume,
        // while moving between remote routes only sets the flag on a running service.
        if (MediaActions.isPlaying() && (isConnectingToDefaultFromDifferentType || isReconnect)) {
            if (isReconnect) {
                // Only change state if the service is already running.
                MediaService service = MediaService.instance;
                if (service != null) {
                    service.wasCasting = true;
                }
            } else {
                MediaActions.playOrResume();
            }
        }
        // Closes after every real route change, including those that leave playback untouched.
        dismiss();
    }

    @Override
    public final void onClick(View v)
    {
        // Only the close button acts; other views sharing this listener fall through.
        if (v.getId() == R.id.imageViewClose) {
            dismiss();
        }
    }

    /**
     * Shows the muted icon at progress zero or below; above zero it is muted only if the ringer is
     * silent on the local path or the Cast session reports mute. Example: progress 5 on the phone
     * with a silent ringer shows the off icon.
     */
    public final void updateVolumeIcon(double progress)
    {
        boolean isMute = progress <= 0;
        if (!isMute) {
            if (isCastActive() == false) {
                isMute = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
            } else {
                isMute = castSession.isMute();
            }
        }
        volumeIcon.setImageResource(isMute ? R.drawable.ic_volume_off : R.drawable.ic_volume_black);
    }

    /**
     * Rebuilds the adapter list from a copy of router.getRoutes(), so removals never touch the
     * router's own list.
     */
    public final void updateRouteList()
    {
        // Update routes
        CastRouteAdapter adp = routeAdapter;
        // Names seen so far; the first route with a name is kept and later unselected, non-default
        // ones are dropped.
        HashSet<String> providerIds = new HashSet();
        ArrayList<MediaRouter.RouteInfo> routes = new ArrayList(router.getRoutes());
        ListIterator<MediaRouter.RouteInfo> iter = routes.listIterator();
        while (iter.hasNext()) {
            MediaRouter.RouteInfo it = iter.next();
            // Remove each route whose id was already seen, unless it is the selected or the default route.
            String targetProviderId = it.getName();
            // Routes are matched by name; the selected and the default route are always kept even
            // when their name repeats.
            if (providerIds.contains(targetProviderId) && !it.equals(router.getSelectedRoute()) && !it.equals(router.getDefaultRoute())) {
                iter.remove();
                // Every duplicate is dropped in one call; the id is in the set already.
                continue;
            }
            providerIds.add(targetProviderId);
        }
        // The diff compares the adapter's previous list with the new one before the field is
        // replaced.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new RouteDiffCallback(adp.routes, routes));
        // Assigned before dispatchUpdatesTo, since the notify calls it triggers bind rows from
        // adp.routes.
        adp.routes = routes;
        result.dispatchUpdatesTo(adp);
    }

    public final void updateConnectionStatus()
    {
        // Read fresh from CastContext on each call and stored for isCastActive and the volume
        // code.
        CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        castSession = session;
        boolean active = false;

        // Any state but connecting, including no session, shows the connected text and enables the
        // slider; only a connecting session shows the connecting text and disables it.
        if ((session == null) || (session != null && session.isConnecting() == false)) {
            statusText.setText(com.lorleto.airplayer.App.instance.getString(R.string.connected));
            active = true;
        } else {
            statusText.setText(com.lorleto.airplayer.App.instance.getString(R.string.connecting) + "...");
        }
        volumeSeekBar.setEnabled(active);
        // Runs after castSession is stored, so the slider picks the cast or local path from the
        // new session.
        updateVolumeSlider();
    }

    /**
     * Syncs the slider with the current volume, using the route's maximum volume as the maximum.
     */
    public final void updateVolumeSlider()
    {
        // Update volume slider
        MediaRouter.RouteInfo routeInfo = router.getSelectedRoute();
        float max = routeInfo.getVolumeMax();
        int val = 0;
        // Max is set from the selected route on every call, before any early return.
        volumeSeekBar.setMax((int) max);
        if (isCastActive()) {
            // Cast volume is a fraction from 0 to 1; a session that is only connecting counts as
            // 0.
            double volume = castSession != null && castSession.isConnected() ? castSession.getVolume() : 0.f;
            // Example: max 20 and cast volume 0.57 give 11.4, truncated to progress 11.
            val = (int) (max / 1.d * volume);
            // An unchanged value returns early, which also skips updateVolumeIcon.
            if (val == volumeSeekBar.getProgress()) {
                return;
            }
            volumeSeekBar.setProgress(val);
        } else {
            // Off cast, the route's volume is used directly as the progress.
            float volume = routeInfo.getVolume();
            if (volume == volumeSeekBar.getProgress()) {
                return;
            }
            volumeSeekBar.setProgress((int) volume);
        }
        updateVolumeIcon(volumeSeekBar.getProgress());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must match the action checked in VolumeReceiver.onReceive.
        volumeFilter = new IntentFilter("com.lorleto.airplayer.ACTION_NOTIFY_SYSTEM_VOLUME_CHANGED");
        router = MediaRouter.getInstance(context);

        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        // Routes offering either remote playback or live audio pass the selector, so remote
        // players and live audio outputs are both listed.
        builder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
        builder.addControlCategory("android.media.intent.category.LIVE_AUDIO");
        routeSelector = builder.build();
        // Every route event rebuilds the list; only onRouteChanged also refreshes status and
        // volume.
        routeCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter mediaRouter, MediaRouter.RouteInfo e)
            {
                super.onRouteAdded(mediaRouter, e);
                updateRouteList();
            }
            @Override
            public void onRouteChanged(MediaRouter mediaRouter, MediaRouter.RouteInfo e)
            {
                super.onRouteChanged(mediaRouter, e);
                updateRouteList();
                updateConnectionStatus();
            }
            @Override
            public void onRouteRemoved(MediaRouter mediaRouter, MediaRouter.RouteInfo e)
            {
                super.onRouteRemoved(mediaRouter, e);
                updateRouteList();
            }
            @Override
            public void onRouteSelected(MediaRouter mediaRouter, MediaRouter.RouteInfo e, int something)
            {
                super.onRouteSelected(mediaRouter, e, something);
                updateRouteList();
            }
            @Override
            public void onRouteUnselected(MediaRouter mediaRouter, MediaRouter.RouteInfo e, int something)
            {
                super.onRouteUnselected(mediaRouter, e, something);
                updateRouteList();
            }
        };
        // Registered here and again in onStart with the same flags; onStop removes it.
        router.addCallback(routeSelector, routeCallback, 4);
        routeAdapter = new CastRouteAdapter(context);
        routeAdapter.callback = this;
        // Stable ids are set before the adapter is attached to the RecyclerView below.
        routeAdapter.setHasStableIds(true);
        updateRouteList();


        View view = View.inflate(context, R.layout.fragment_cast_media_route_chooser_dialog, null);

        RecyclerView rcv = view.findViewById(R.id.recyclerView);
        rcv.setLayoutManager(new LinearLayoutManager(context));
        rcv.setAdapter(routeAdapter);
        rcv.setNestedScrollingEnabled(false);
        rcv.setHasFixedSize(true);

        ImageView imageViewClose = view.findViewById(R.id.imageViewClose);
        imageViewClose.setOnClickListener(this);

        statusText = view.findViewById(R.id.textViewStatus);
        // Read by updateVolumeIcon for the ringer mode on the local path.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        volumeIcon = view.findViewById(R.id.imageViewVolume);
        volumeIcon.setId(R.id.imageViewVolume);
        volumeIcon.setOnClickListener(this);
        volumeSeekBar = view.findViewById(R.id.seekBarProgressVolume);
        volumeSeekBar.setId(R.id.seekBarProgressVolume);
        volumeSeekBar.setKeyProgressIncrement(1);
        // Runs after statusText, volumeSeekBar, volumeIcon and audioManager are assigned, since it
        // and updateVolumeSlider use all four, and before the seek bar listener is set, so its
        // setProgress reaches no listener.
        updateConnectionStatus();
        SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // setProgress calls from updateVolumeSlider arrive with fromUser false and are
                // ignored, so syncing never writes the volume back.
                if (fromUser == false) {
                    return;
                }

                // Control the cast volume, or the system music volume otherwise
                if (isCastActive()) {
                    // Converts progress to the 0 to 1 fraction Cast uses; example: max 20 and
                    // progress 15 give 0.75.
                    double val = 1.0 / (double) seekBar.getMax() * progress;
                    try {
                        // Any exception from the session is dropped, and the icon still updates.
                        castSession.setVolume(val);
                    } catch (Exception e) {
                    }
                } else {
                    AudioManager audio = (AudioManager) App.instance.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    // Progress is used directly as the music stream index; flag 0 shows no system
                    // volume UI.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                updateVolumeIcon(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };
        volumeSeekBar.setOnSeekBarChangeListener(seekbarChangeListener);

        setContentView(view);
    }

    /**
     * Registered only between onStart and onStop; on the volume-changed action it resyncs the
     * slider and, through it, the icon.
     */
    private class VolumeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("com.lorleto.airplayer.ACTION_NOTIFY_SYSTEM_VOLUME_CHANGED")) {
                updateVolumeSlider();
            }
        }
    }
}
