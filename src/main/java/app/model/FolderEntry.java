package app.model;

/** A row of the folders tab (older generation): a subfolder or a track of the shown folder. */
public class FolderEntry {

    public long id;
    public Folder folder;
    public Track track;
}
