package app.model;

import java.util.List;

/** The saved play state: the play queue, the queue, the position and whether it was playing. */
public class QueueState {

    public List<Track> playQueue;
    public List<Track> queue;
    public boolean savePlayQueue;
    public boolean saveQueue;
    public Integer queuePosition;
    public boolean wasPlaying;
    public int progress;
}
