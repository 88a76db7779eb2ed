package app.playback;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.SeekBar;

import androidx.appcompat.app.k_2;
import androidx.lifecycle.r_2;

import com.lorleto.airplayer.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import cct.CctTransportBackend;
import encoding.EncoderException;
import events.Event;
import functions.Transform;
import json.JsonEncoder;
import json.JsonEncoderConfig;
import json.JsonEncodingContext;
import logging.Logger;
import payload.LogBatch;
import payload.ParsedResponse;
import payload.ResponseParser;
import persistence.EventStore;
import persistence.StoreOperation;
import scheduling.EventRescheduler;
import scheduling.MediaController;
import sync.SyncGuard;
import app.library.TaskRunner;
import app.ui.DetailFragment;
import app.ui.PlayerFragment;
import app.ui.QueueFragment;
import ui.SearchFragment;
import app.ui.SelectionBarFragment;
import app.ui.SettingsPreferencesFragment;
import app.ui.TrackListFragment;
import wrapper.BytesWrapper;

/**
 * Shared callback implementation; {@code kind} selects which action runs on {@code target}.
 */
public final class MultiTaskAdapter implements TaskRunner.ResultCallback2, r_2, SyncGuard.ConfigListener, EventStore.EventStoreListener, Transform {
    public final Object target;
    /**
     * Each interface method switches on this value, and any kind it does not list falls to its
     * default branch, which casts target to that branch's type, so a kind paired with the wrong
     * target fails with ClassCastException.
     */
    public final int kind;

    public MultiTaskAdapter(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(Object result) {
        switch (kind) {
            case 0: {
                // Kind 0 needs a Context target and a String result.
                MediaActions.showSnackbar((Context) target, (String) result).show();
                return;
            }
            default: {
                final SettingsPreferencesFragment fragment = (SettingsPreferencesFragment) target;
                // A cast to Void only succeeds for null, so this callback must be completed with
                // null.
                final Void nothing = (Void) result;
                MediaActions.showSnackbar(fragment.context, fragment.getString(R.string.cache_cleared)).show();
            }
        }
    }

    @Override
    public Object execute() {
        switch (kind) {
            case 12: {
                return ((StoreOperation) target).perform();
            }
            case 13: {
                ((MediaController) target).store.clear();
                return null;
            }
            default: {
                final EventRescheduler e = (EventRescheduler) target;
                final Iterator<Event> it = e.eventStore.loadEvents().iterator();
                while (it.hasNext()) {
                    // Every stored event is rescheduled in load order, and an empty store
                    // schedules nothing.
                    e.scheduler.schedule(it.next(), 1);
                }
                return null;
            }
        }
    }

    @Override
    public void c(Object result) {
        switch (kind) {
            case 2: {
                final DetailFragment fragment = (DetailFragment) target;
                final Integer i = (Integer) result;
                fragment.adapter.setPlayingPosition(i, fragment.adapter.items, false);
                return;
            }
            case 3:
                ((SeekBar)target).setProgress((Integer) result);
                return;
            case 4: {
                final PlayerFragment fragment = (PlayerFragment) target;
                final List tracks = (List) result;
                // When the queue has emptied, the fragment's context, cast to k_2, is finished
                // instead of the slider being refreshed.
                if (MediaActions.getQueueSize() == 0) {
                    ((k_2) fragment.context).finish();
                } else {
                    // Keep the track swap and notifyDataSetChanged between the f and b calls that
                    // take pageChangeListener; updateQueueText runs last.
                    fragment.trackSliderPager.f(fragment.pageChangeListener);
                    fragment.trackSliderAdapter.tracks = tracks;
                    fragment.trackSliderAdapter.notifyDataSetChanged();
                    fragment.trackSliderPager.b(fragment.pageChangeListener);
                    fragment.updateQueueText();
                }
                return;
            }
            case 5: {
                final FloatingActionButton fab = (FloatingActionButton) target;
                final Boolean success = (Boolean) result;
                // True shows the pause icon and false the play icon; a null result fails on
                // unboxing.
                fab.setImageResource(success ? R.drawable.ic_pause_black : R.drawable.ic_play_black);
                return;
            }
            case 6: {
                final QueueFragment fragment = (QueueFragment) target;
                final Integer i = (Integer) result;
                // Only the queue view passes true here; the detail and search views pass false.
                fragment.adapter.setPlayingPosition(i, fragment.adapter.items, true);
                return;
            }
            case 7: {
                final SearchFragment fragment = (SearchFragment) target;
                final Integer i = (Integer) result;
                fragment.adapter.setPlayingPosition(i, fragment.adapter.items, false);
                return;
            }
            case 8: {
                final SelectionBarFragment fragment = (SelectionBarFragment) target;
                final LinkedHashMap<Integer, Integer> nothing = (LinkedHashMap<Integer, Integer>) result;
                // The map contents are ignored, and any completion clears the selection.
                fragment.clearSelection();
                return;
            }
            default: {
                final TrackListFragment fragment = (TrackListFragment) target;
                final Boolean success = (Boolean) result;
                fragment.adapter.setPlayingState(success, fragment.adapter.items, false);
            }
        }
    }

    @Override
    public Object apply(final Object o) {
        switch (kind) {
            case 11: {
                try {
                    final CctTransportBackend backend = (CctTransportBackend) target;
                    final CctTransportBackend.Request request = (CctTransportBackend.Request) o;
                    Objects.requireNonNull(backend);
                    Logger.debug("CctTransportBackend", "Making request to: %s", request.url);
                    final HttpURLConnection httpURLConnection = (HttpURLConnection) request.url.openConnection();
                    // The connect timeout is fixed at 30 seconds, while the read timeout comes
                    // from the backend.
                    httpURLConnection.setConnectTimeout(30000);
                    httpURLConnection.setReadTimeout(backend.readTimeout);
                    httpURLConnection.setDoOutput(true);
                    // Redirects are not followed; 301, 302 and 307 come back as a Response
                    // carrying the Location URL.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.3"));
                    // This must match the body, which is written through a GZIPOutputStream below.
                    httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                    final String apiKey = request.apiKey;
                    if (apiKey != null) {
                        httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
                    }
                    // Write the request body as gzip-compressed JSON
                    try (OutputStream outputStream = httpURLConnection.getOutputStream();
                         OutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
                        final JsonEncoder encoder = backend.encoder;
                        final LogBatch body = request.body;
                        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipOutputStream));
                        final JsonEncoderConfig config = encoder.config;
                        final JsonEncodingContext context = new JsonEncodingContext(writer, config.objectEncoders,
                                config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
                        context.encode(body);
                        // Flush pushes buffered text into the gzip stream before the resources
                        // close.
                        context.complete();
                        context.jsonWriter.flush();
                    } catch (ConnectException | UnknownHostException ex) {
                        Logger.error("CctTransportBackend", "Couldn't open connection, returning with 500", ex);
                        return new CctTransportBackend.Response(500, null, 0L);
                    } catch (EncoderException | IOException ex) {
                        Logger.error("CctTransportBackend", "Couldn't encode request, returning with 400", ex);
                        return new CctTransportBackend.Response(400, null, 0L);
                    }
                    // Any status other than 200 or the three redirects returns a wait of 0.
                    final int responseCode = httpURLConnection.getResponseCode();
                    Logger.log("Status Code: " + responseCode);
                    Logger.log("Content-Type: " + httpURLConnection.getHeaderField("Content-Type"));
                    Logger.log("Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"));
                    if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                        // A missing Location header makes new URL(null) throw
                        // MalformedURLException, which is rethrown below.
                        return new CctTransportBackend.Response(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
                    }
                    if (responseCode != 200) {
                        return new CctTransportBackend.Response(responseCode, null, 0L);
                    }
                    try (InputStream inputStream = httpURLConnection.getInputStream();
                         InputStream inputStream2 = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))
                                 ? new GZIPInputStream(inputStream) : inputStream) {
                        final long waitMillis = ((ParsedResponse) ResponseParser.parse(
                                new BufferedReader(new InputStreamReader(inputStream2)))).waitMillis;
                        return new CctTransportBackend.Response(responseCode, null, waitMillis);
                    }
                } catch (IOException ex) {
                    // apply declares no checked exceptions, so remaining I/O failures propagate unchecked
                    throw rethrow(ex);
                }
            }
            default: {
                final EventStore eventStore = (EventStore) target;
                final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) o;
                final BytesWrapper bytesWrapper = EventStore.defaultWrapper;
                Objects.requireNonNull(eventStore);
                // The dropped-event rows are deleted, and the current clock time is stored as the
                // last upload time, both on the database passed in.
                sqLiteDatabase.compileStatement("DELETE FROM log_event_dropped").execute();
                sqLiteDatabase.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.now()).execute();
                return null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is erased, so the original checked exception is thrown unchanged. Returning
        // RuntimeException lets callers write throw rethrow(e) so the compiler sees the branch
        // end.
        throw (T) thrown;
    }
}
