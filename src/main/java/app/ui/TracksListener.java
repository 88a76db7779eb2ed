/*
 * Handles library events for a TrackListFragment and queues the keys while it is stopped.
 * LISTENER_TRACKS re-queries the artist's tracks and shows them, or closes the activity when none
 * remain; LISTENER_QUEUE_INDEX only refreshes the adapter rows, and other keys are ignored.
 */
package app.ui;

import callback.StringCallback;
import app.music.query.SongLists;

public class TracksListener implements StringCallback
{
	public final TrackListFragment fragment;

	public TracksListener(TrackListFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override public void accept(String key)
	{
		// While the fragment is stopped, events are queued and replayed in onResume
		if(fragment.paused)
		{
			fragment.playerViewModel.pendingEvents.add(key);
		}
		else
		{
			switch(key)
			{
				case "LISTENER_TRACKS":
				{
					if(SongLists.songsByArtist(fragment.artistId).size()>0)
					{
						fragment.showTracks(    SongLists.songsByArtist(fragment.artistId));
					}
					else
					{
						fragment.getActivity().finish();
					}
					break;
				}
				case "LISTENER_QUEUE_INDEX":
				{
					fragment.adapter.refresh();
					break;
				}
			}
		}
	}
}
