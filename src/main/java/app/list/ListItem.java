package app.list;

/**
 * A row of the media lists: its kind (1 track, 2 album, 3 artist, 4 playlist, 5 folder, 6 header)
 * and its id.
 */
public interface ListItem {

    int TYPE_TRACK = 1;
    int TYPE_ALBUM = 2;
    int TYPE_ARTIST = 3;
    int TYPE_PLAYLIST = 4;
    int TYPE_FOLDER = 5;
    int TYPE_HEADER = 6;

    int getType();

    long getId();
}
