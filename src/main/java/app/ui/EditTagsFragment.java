/*
 * Lets the user edit the tags of one track, album or artist and send the changes to MediaStore.
 * onCreate resolves the item named in the fragment arguments and sets mediaId and mediaType.
 * onCreateView fills and shows only the fields for that type, then snapshots their text into
 * tagValues. On save, onClick takes a second snapshot, keeps only the fields that differ from the
 * first, turns them into MediaStore columns, and launches a system write request for the item's
 * URI, leaving the intent and values on MainActivity. context comes from onAttach, which the
 * fragment lifecycle calls before onCreate.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.model.Album;
import app.model.Artist;
import app.model.Track;
import app.playback.MediaActions;

import com.google.android.material.snackbar.Snackbar;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import com.lorleto.airplayer.activity.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class EditTagsFragment extends Fragment implements View.OnClickListener {

    /**
     * Compared with getType() of the loaded item; mediaType stays 0, matching none of these, when
     * no item was found.
     */
    private static final int TYPE_TRACK = 1;
    private static final int TYPE_ALBUM = 2;
    private static final int TYPE_ARTIST = 3;

    /**
     * Argument keys, checked by onCreate in the order track, album, artist, with the first one
     * present used; the same keys carry the id in the intent built on save.
     */
    private static final String EXTRA_TRACK_ID = "com.lorleto.airplayer.EXTRA_TRACK_ID";
    private static final String EXTRA_ALBUM_ID = "com.lorleto.airplayer.EXTRA_ALBUM_ID";
    private static final String EXTRA_ARTIST_ID = "com.lorleto.airplayer.EXTRA_ARTIST_ID";
    private static final String EXTRA_OBJECT_URI = "com.lorleto.airplayer.EXTRA_OBJECT_URI";
    /**
     * Intent actions chosen on save by mediaType, one per item kind.
     */
    private static final String ACTION_TRACK_ID = "com.lorleto.airplayer.ACTION_TRACK_ID";
    private static final String ACTION_ALBUM_ID = "com.lorleto.airplayer.ACTION_ALBUM_ID";
    private static final String ACTION_ARTIST_ID = "com.lorleto.airplayer.ACTION_ARTIST_ID";

    /**
     * Set in onAttach and used for every snackbar, back press and MainActivity cast.
     */
    public Context context;
    /**
     * Only the object matching the argument key is loaded; the other two stay null.
     */
    public Track track;
    public Album album;
    public Artist artist;

    public EditText titleField;
    public EditText albumField;
    public EditText artistField;
    public EditText discNumberField;
    public EditText trackNumberField;
    public EditText yearField;
    public EditText genreField;

    /**
     * One of the TYPE_ values, or 0 if the item was not found; it decides which fields are filled
     * and shown and which MediaStore table the save targets.
     */
    public int mediaType;
    /**
     * Keyed by view id; holds each field's text as it was right after onCreateView filled the
     * fields, and the save compares against it.
     */
    public HashMap<Integer, String> tagValues;
    /**
     * Id of the loaded item, appended to the MediaStore collection URI on save and put in the
     * result intent.
     */
    public long mediaId;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onCreateView, which fills it through collectTagValues.
        tagValues = new HashMap<>();

        Bundle bundle = getArguments();

        if (bundle != null) {
            // If several keys are present, the track id wins over album and artist ids.
            if (bundle.containsKey(EXTRA_TRACK_ID)) {
                track = MediaActions.getTrackById(bundle.getLong(EXTRA_TRACK_ID));

                if (track != null) {
                    mediaId = track.id;
                    mediaType = track.getType();
                }
                else {
                    // Restored before the activity has its views, there is no place for a snackbar.
                    Snackbar snackbar = MediaActions.showErrorSnackbar(context, getString(R.string.could_not_view_track));
                    if (snackbar != null) snackbar.show();
                }
            }
            else if (bundle.containsKey(EXTRA_ALBUM_ID)) {
                long albumId = bundle.getLong(EXTRA_ALBUM_ID);
                album = null;
                // The albums LiveData may not hold a map yet; then album stays null and the
                // not-found branch runs. Artists below work the same way.
                if (App.instance.albums.getValue() != null) album = App.instance.albums.getValue().get(albumId);

                if (album != null) {
                    mediaId = album.id;
                    mediaType = album.getType();
                }
                else {
                    // Restored before the activity has its views, there is no place for a snackbar.
                    Snackbar snackbar = MediaActions.showErrorSnackbar(context, getString(R.string.could_not_view_album));
                    if (snackbar != null) snackbar.show();
                }
            }
            else if (bundle.containsKey(EXTRA_ARTIST_ID)) {
                long artistId = bundle.getLong(EXTRA_ARTIST_ID);
                artist = null;
                if (App.instance.artists.getValue() != null) artist = App.instance.artists.getValue().get(artistId);

                if (artist != null) {
                    mediaId = artist.id;
                    mediaType = artist.getType();
                }
                else {
                    // Restored before the activity has its views, there is no place for a snackbar.
                    Snackbar snackbar = MediaActions.showErrorSnackbar(context, getString(R.string.could_not_view_artist));
                    if (snackbar != null) snackbar.show();
                }
            }
            else {
                ((Activity) context).onBackPressed();
                MediaActions.showErrorSnackbar(context, getString(R.string.could_not_view_tags)).show();
            }
        }
        else {
            ((Activity) context).onBackPressed();
            MediaActions.showErrorSnackbar(context, getString(R.string.could_not_view_tags)).show();
        }
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit_tags, container, false);

        ImageView backImageView = rootView.findViewById(R.id.imageViewBack);
        backImageView.setId(R.id.imageViewBack);
        backImageView.setOnClickListener(this);

        ImageView okImageView = rootView.findViewById(R.id.imageViewSave);
        okImageView.setId(R.id.imageViewSave);
        okImageView.setOnClickListener(this);

        View layoutThumbnail = rootView.findViewById(R.id.layoutThumbnail);

        ImageView artworkThumbnail = rootView.findViewById(R.id.imageViewThumbnail);
        TextView trackLabel = rootView.findViewById(R.id.textViewTrack);
        TextView albumLabel = rootView.findViewById(R.id.textViewAlbum);
        TextView artistLabel = rootView.findViewById(R.id.textViewArtist);
        TextView genreLabel = rootView.findViewById(R.id.textViewGenre);
        TextView titlePathLabel = rootView.findViewById(R.id.textViewPathTitle);
        View layoutDiscTrackNumber = rootView.findViewById(R.id.layoutDiscTrackNumber);
        TextView yearLabel = rootView.findViewById(R.id.textViewYear);

        Space spaceLayoutThumbnail = rootView.findViewById(R.id.spaceLayoutThumbnail);
        Space spaceTitle = rootView.findViewById(R.id.spaceTitle);
        Space spaceAlbum = rootView.findViewById(R.id.spaceAlbum);
        Space spaceArtist = rootView.findViewById(R.id.spaceArtist);
        Space spaceYear = rootView.findViewById(R.id.spaceYear);
        Space spaceDiscTrackNumber = rootView.findViewById(R.id.spaceDiscTrackNumber);
        Space spaceGenre = rootView.findViewById(R.id.spaceGenre);

        titleField = rootView.findViewById(R.id.editTextTrack);
        albumField = rootView.findViewById(R.id.editTextAlbum);
        artistField = rootView.findViewById(R.id.editTextArtist);
        genreField = rootView.findViewById(R.id.editTextGenre);
        discNumberField = rootView.findViewById(R.id.editTextDiscNumber);
        trackNumberField = rootView.findViewById(R.id.editTextTrackNumber);
        yearField = rootView.findViewById(R.id.editTextYear);

        TextView pathField = rootView.findViewById(R.id.textViewPath);

        ArrayList<View> viewsToShow = new ArrayList<>();

        // Only the views added to viewsToShow are made visible; the rest keep the visibility the
        // layout gives them. With mediaType 0 no case matches, so no field is filled or shown.
        switch (mediaType) {
            case TYPE_ARTIST:
                artistField.setText(artist.name);
                viewsToShow.add(artistLabel);
                viewsToShow.add(artistField);
                break;
            case TYPE_ALBUM:
                MediaActions.loadArtworkDefault(artworkThumbnail, album,null,
                        R.drawable.bg_ic_album_black_900_large,true,false);
                albumField.setText(album.title);
                yearField.setText(album.year);
                viewsToShow.add(layoutThumbnail);
                viewsToShow.add(spaceLayoutThumbnail);
                viewsToShow.add(albumLabel);
                viewsToShow.add(albumField);
                viewsToShow.add(spaceAlbum);
                viewsToShow.add(yearLabel);
                viewsToShow.add(yearField);

                break;
            case TYPE_TRACK:
                MediaActions.loadArtworkDefault(artworkThumbnail, track.album,null,
                        R.drawable.bg_ic_album_black_900_large,true,false);
                titleField.setText(track.title);
                albumField.setText(track.album.title);
                artistField.setText(track.artist.name);
                genreField.setText(track.genre);
                // The int disc and track numbers are shown as text, so the save can compare them
                // as strings and parse them again; a disc of 0 shows as "0".
                discNumberField.setText(String.valueOf(track.disc));
                trackNumberField.setText(String.valueOf(track.trackNumber));
                yearField.setText(track.year);
                pathField.setText(track.path);
                viewsToShow.add(layoutThumbnail);
                viewsToShow.add(spaceLayoutThumbnail);
                viewsToShow.add(trackLabel);
                viewsToShow.add(titleField);
                viewsToShow.add(spaceTitle);
                viewsToShow.add(albumLabel);
                viewsToShow.add(albumField);
                viewsToShow.add(spaceAlbum);
                viewsToShow.add(artistLabel);
                viewsToShow.add(artistField);
                viewsToShow.add(spaceArtist);
                viewsToShow.add(genreLabel);
                viewsToShow.add(genreField);
                viewsToShow.add(spaceGenre);
                viewsToShow.add(layoutDiscTrackNumber);
                viewsToShow.add(spaceDiscTrackNumber);
                viewsToShow.add(yearLabel);
                viewsToShow.add(yearField);
                viewsToShow.add(spaceYear);
                viewsToShow.add(titlePathLabel);
                viewsToShow.add(pathField);

                break;
        }

        // Visibility is set in one pass after the switch, so each case only has to list its views.
        for (View view : viewsToShow) view.setVisibility(View.VISIBLE);
        // Taken after the fields are filled, so the snapshot holds the starting values; taken
        // before, every filled field would count as changed on save.
        collectTagValues(tagValues);

        return rootView;
    }

    /**
     * Reads all seven fields whatever the type, so hidden ones also enter the map. Nothing fills
     * them for albums or artists, so their text is the same in both snapshots and they are dropped
     * as unchanged. The art path is recorded only for albums.
     */
    public void collectTagValues(HashMap<Integer, String> tagValues) {

        if (mediaType == TYPE_ALBUM) tagValues.put(R.id.imageViewThumbnail, album.artPath);
        // String.valueOf turns each Editable into a plain String, so the two snapshots compare
        // with Objects.equals.
        tagValues.put(R.id.editTextTrack, String.valueOf(titleField.getText()));
        tagValues.put(R.id.editTextAlbum, String.valueOf(albumField.getText()));
        tagValues.put(R.id.editTextArtist, String.valueOf(artistField.getText()));
        tagValues.put(R.id.editTextGenre, String.valueOf(genreField.getText()));
        tagValues.put(R.id.editTextDiscNumber, String.valueOf(discNumberField.getText()));
        tagValues.put(R.id.editTextTrackNumber, String.valueOf(trackNumberField.getText()));
        tagValues.put(R.id.editTextYear, String.valueOf(yearField.getText()));
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("NewApi")
    @Override public void onClick(View view) {

        switch (view.getId()) {
            // Handles the two ids set on the back and save images in onCreateView.
            case R.id.imageViewBack:
                ((Activity) context).onBackPressed();
                break;
            case R.id.imageViewSave:
                // Second snapshot of the current field text, compared against tagValues below.
                HashMap<Integer, String> newTagValues = new HashMap<>();
                collectTagValues(newTagValues);
                // Only fields changed from their starting values (tagValues) are written; disc and
                // track stay together because TRACK encodes both.
                boolean discTrackChanged = !Objects.equals(newTagValues.get(R.id.editTextDiscNumber), tagValues.get(R.id.editTextDiscNumber))
                        || !Objects.equals(newTagValues.get(R.id.editTextTrackNumber), tagValues.get(R.id.editTextTrackNumber));
                // Example: disc starts "1" and track starts "5", and the user changes track to
                // "6". discTrackChanged is true, so the unchanged disc entry survives along with
                // the track entry, and both reach the TRACK value below. An unchanged title is
                // removed here and never written.
                newTagValues.entrySet().removeIf(entry -> Objects.equals(entry.getValue(), tagValues.get(entry.getKey()))
                        && !(discTrackChanged && (entry.getKey() == R.id.editTextDiscNumber || entry.getKey() == R.id.editTextTrackNumber)));
                ContentValues tagData = new ContentValues();

                // The thumbnail key exists only for albums; ALBUM_ART is put only when the path is
                // not null.
                if (newTagValues.containsKey(R.id.imageViewThumbnail)) {

                    String artPath = newTagValues.get(R.id.imageViewThumbnail);

                    if (artPath == null) tagData.remove(AlbumColumns.ALBUM_ART);
                    else tagData.put(AlbumColumns.ALBUM_ART, artPath);
                }

                // Each remaining entry maps to one MediaStore column; a field absent from
                // newTagValues leaves its column out of tagData.
                if (newTagValues.containsKey(R.id.editTextTrack)) {

                    String title = newTagValues.get(R.id.editTextTrack);

                    if (title == null) tagData.remove(AudioColumns.TITLE);
                    else tagData.put(AudioColumns.TITLE, title);
                }

                if (newTagValues.containsKey(R.id.editTextAlbum)) {

                    String album = newTagValues.get(R.id.editTextAlbum);

                    if (album == null) tagData.remove(AlbumColumns.ALBUM);
                    else tagData.put(AlbumColumns.ALBUM, album);
                }

                if (newTagValues.containsKey(R.id.editTextArtist)) {

                    String artist = newTagValues.get(R.id.editTextArtist);

                    if (artist == null) tagData.remove(AlbumColumns.ARTIST);
                    else tagData.put(AlbumColumns.ARTIST, artist);
                }

                if (newTagValues.containsKey(R.id.editTextGenre)) {

                    String genre = newTagValues.get(R.id.editTextGenre);

                    if (genre == null) tagData.remove(AudioColumns.GENRE);
                    else tagData.put(AudioColumns.GENRE, genre);
                }

                // Entered when either number is still present, which the removeIf above makes mean
                // both are.
                if (newTagValues.containsKey(R.id.editTextDiscNumber) || newTagValues.containsKey(R.id.editTextTrackNumber)) {

                    String discNumber = newTagValues.get(R.id.editTextDiscNumber);
                    String trackNumber = newTagValues.get(R.id.editTextTrackNumber);

                    if (discNumber == null && trackNumber == null) tagData.remove(AudioColumns.TRACK);
                    else {
                        try {
                            // an empty field counts as 0
                            Integer discNumberI = (discNumber == null || discNumber.isEmpty()) ? 0 : Integer.parseInt(discNumber);
                            // Text that is not a number, or is outside int range, makes parseInt throw
                            // NumberFormatException: nothing is saved and the user is asked for a number.
                            Integer trackNumberI = (trackNumber == null || trackNumber.isEmpty()) ? 0 : Integer.parseInt(trackNumber);

                            // The disc number goes in front of a track number padded to three
                            // digits. Disc 2 and track 5 give "2005"; an empty disc field (0) and
                            // track 12 give "0012"; disc 12 and track 3 give "12003", since %01d
                            // sets only a minimum width.
                            tagData.put(AudioColumns.TRACK, String.format(Locale.ENGLISH, "%01d%03d", discNumberI, trackNumberI));
                            // The separate disc and track columns get the same parsed ints as
                            // TRACK.
                            tagData.put(AudioColumns.DISC_NUMBER, discNumberI);
                            tagData.put(AudioColumns.CD_TRACK_NUMBER, trackNumberI);
                        } catch (NumberFormatException e) {
                            MediaActions.showErrorSnackbar(context, getString(R.string.enter_a_valid_number)).show();
                            // Returning here skips the write request, so no field is saved, not
                            // even the valid ones.
                            return;
                        }
                    }
                }

                if (newTagValues.containsKey(R.id.editTextYear)) {

                    String year = newTagValues.get(R.id.editTextYear);

                    if (year == null) tagData.remove(AudioColumns.YEAR);
                    else tagData.put(AudioColumns.YEAR, year);
                }

                // Holds one URI for the edited item; createWriteRequest takes a collection.
                ArrayList<Uri> pendingUris = new ArrayList<>();
                Intent intent = new Intent();

                // Picks the action, the id extra and the collection: the audio media table for
                // tracks and the albums or artists table otherwise, each with mediaId appended.
                switch (mediaType) {
                    case TYPE_TRACK:
                        intent.setAction(ACTION_TRACK_ID);
                        intent.putExtra(EXTRA_TRACK_ID, mediaId);
                        pendingUris.add(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mediaId));
                        break;
                    case TYPE_ALBUM:
                        intent.setAction(ACTION_ALBUM_ID);
                        intent.putExtra(EXTRA_ALBUM_ID, mediaId);
                        pendingUris.add(ContentUris.withAppendedId(Albums.EXTERNAL_CONTENT_URI, mediaId));
                        break;
                    case TYPE_ARTIST:
                        intent.setAction(ACTION_ARTIST_ID);
                        intent.putExtra(EXTRA_ARTIST_ID, mediaId);
                        pendingUris.add(ContentUris.withAppendedId(Artists.EXTERNAL_CONTENT_URI, mediaId));
                        break;
                }

                // With mediaType 0 (the item was not found) no URI is added, so nothing is saved.
                if (pendingUris.isEmpty()) {
                    MediaActions.showErrorSnackbar(context, getString(R.string.error_saving_tags)).show();
                    break;
                }
                // The target URI is also carried in the intent as a string.
                intent.putExtra(EXTRA_OBJECT_URI, String.valueOf(pendingUris.get(0)));

                // The intent and values are stored on MainActivity before the request is launched;
                // the request is started on the activity, so the activity, not this fragment,
                // receives the result for request code 2.
                try {
                    ((MainActivity) context).pendingIntent = intent;
                    ((MainActivity) context).pendingValues = tagData;
                    // createWriteRequest builds a system prompt asking the user to allow changes
                    // to these URIs; it needs a newer platform level, which is why the NewApi lint
                    // check on onClick is suppressed. The casts need context to be a MainActivity,
                    // and any exception from them, the request or its launch is caught, ending the
                    // save with no message.
                    PendingIntent pendingIntent = MediaStore.createWriteRequest(App.instance.getContentResolver(), pendingUris);
                    ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(),
                            2, null, 0, 0, 0);
                }
                catch (Exception ignored) {}

                break;
        }
    }
}
