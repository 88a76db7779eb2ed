package app.ui;

import callback.StringCallback;

/**
 * Reruns the album search when the library's albums change, keeping the scroll position.
 */
public class AlbumSearchListener implements StringCallback
{
	public final AlbumSearchFragment fragment;

	public AlbumSearchListener(AlbumSearchFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override public void accept(String key)
	{
		// While the fragment is stopped, events are queued and replayed in onResume
		if(fragment.paused)
		{
			// Queued events are replayed in onResume through sortedForEach.
			fragment.playerViewModel.pendingEvents.add(key);
		}
		else
		{
			switch(key)
			{
				case "LISTENER_ALBUMS":
				{
					fragment.reload(false);
					break;
				}
			}
		}
	}
}
