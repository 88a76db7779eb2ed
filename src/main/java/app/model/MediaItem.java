package app.model;

/** A playlist file of the backup/import dialog: its title, its path and the playlist it becomes. */
public class MediaItem {

    public String title;
    public String path;
    public String playlistPath;
}
