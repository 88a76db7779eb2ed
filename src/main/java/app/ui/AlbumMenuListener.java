/*
 * Handles the album toolbar menu by running a PlaybackHelper action on the album's current track
 * list. The actions are show info, queue, play next, play, add to a playlist and delete, most with
 * a shuffled variant. Delete first asks for confirmation through DeleteConfirmListener, which
 * reads this listener's tracks field.
 */
package app.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.model.Track;
import app.music.query.AlbumQuery;
import app.playback.PlaybackHelper;

import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;

import util.TextHelper;

import java.util.List;

public class AlbumMenuListener implements Toolbar.OnMenuItemClickListener
{
    public final AlbumFragment fragment;
    public List<Track> tracks;

    public AlbumMenuListener(AlbumFragment fragment)
    {
        this.fragment = fragment;
        // This first value may be the list from before the tracks loaded; it is replaced on each
        // click.
        this.tracks = this.fragment.adapter.tracks;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The adapter swaps in a new list when the tracks load, so the actions read its current one.
        this.tracks = this.fragment.adapter.tracks;
        int i = item.getItemId();

        if (i == R.id.info) {
            PlaybackHelper.showAlbumInfo(fragment.context, AlbumQuery.findAlbum(fragment.albumId));
        }
        else if (i == R.id.add_to_queue) {
            PlaybackHelper.addTracksToQueue(fragment.context, tracks);
        }
        else if (i == R.id.add_to_queue_shuffled) {
            PlaybackHelper.addTracksToQueue(fragment.context, PlaybackHelper.shuffleList(tracks));
        }
        else if (i == R.id.play) {
            PlaybackHelper.playTracks(tracks);
        }
        else if (i == R.id.play_next) {
            PlaybackHelper.addTracksToQueueNext(fragment.context, tracks);
        }
        else if (i == R.id.play_next_shuffled) {
            PlaybackHelper.addTracksToQueueNext(fragment.context, PlaybackHelper.shuffleList(tracks));
        }
        else if (i == R.id.play_shuffled) {
            // Both the album order and a shuffled list are passed.
            PlaybackHelper.playShuffledTracks(tracks, PlaybackHelper.shuffleList(tracks));
        }
        else if (i == R.id.add_to_playlist) {
            PlaybackHelper.openAddToPlaylist(fragment.context, tracks);
        }
        else if (i == R.id.add_to_playlist_shuffled) {
            PlaybackHelper.openAddToPlaylist(fragment.context, PlaybackHelper.shuffleList(tracks));
        }
        else if (i== R.id.delete) {
            // Builds the dialog label from the album string resource and the album title in
            // quotes; the track count is the size of the list shown.
            StringBuilder builder = new StringBuilder();
            TextHelper.appendStringResource(App.instance, R.string.album, builder, " \"");

            PlaybackHelper.showDeleteDialog(fragment.context, new DeleteConfirmListener(this), tracks.size(),
                    TextHelper.withQuotedSuffix(builder, fragment.albumTitle, "\"")
            );
        }

        // Returning false reports every click as not handled, including the ones acted on above.
        return false;
    }
}
