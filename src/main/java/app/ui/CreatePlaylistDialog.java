/*
 * Asks for a new playlist name and creates the playlist. onCreate keeps the context and restores
 * any typed text, and onCreateDialog builds an alert around an edit field. The Create button
 * checks the trimmed name, creates the playlist file, then adds a Playlist to the shared settings.
 * The neutral button replaces this dialog with PlaylistImportDialog, and Cancel only dismisses.
 * The text typed so far is saved with the instance state and put back into the field when the
 * dialog is rebuilt.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.player.AppSettings;
import app.model.Playlist;
import app.playback.Connectivity;
import app.playback.PlaybackHelper;
import app.playback.comparator.PlaylistComparator;
import com.lorleto.airplayer.App;
import com.lorleto.airplayer.R;
import util.TextHelper;

import java.util.Collections;

public class CreatePlaylistDialog extends DialogFragment
{
    public Context context;
    public AppSettings settings = AppSettings.getInstance();
    public EditText textInput;
    /**
     * Text the field starts with: empty for a new dialog, the saved text after recreation, because
     * onCreate runs before onCreateDialog.
     */
    public String initialText = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        textInput = new EditText(context);
        textInput.setInputType(InputType.TYPE_CLASS_TEXT);
        textInput.setText(initialText);
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(App.instance.getString(R.string.create_new_playlist_capital))
            .setView(textInput)
            .setNeutralButton(App.instance.getString(R.string.import_capital), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    // The host context must be an AppCompatActivity or this cast throws; its
                    // fragment manager shows the import dialog before this one is dismissed.
                    FragmentActivity activity = (AppCompatActivity) context;
                    new PlaylistImportDialog().show(activity.getSupportFragmentManager(), "FRAGMENT_IMPORT_PLAYLIST");
                    dismiss();
                }
            })
            .setNegativeButton(App.instance.getString(R.string.cancel_capital), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dismiss();
                }
            })
            .setPositiveButton(App.instance.getString(R.string.create_capital), null)
            .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The alert's buttons are only reachable once the dialog is shown, which is why
                // the handler is attached in the show listener.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Trimmed, so a name of only spaces counts as empty and " Rock " is
                        // checked and stored as "Rock".
                        String name = textInput.getText().toString().trim();

                        if(name.isEmpty())
                        {
                            Toast.makeText(App.instance, App.instance.getString(R.string.playlist_name_cannot_be_empty), Toast.LENGTH_SHORT)
                                .show();
                        }
                        else
                        {
                            // A duplicate name is refused with a toast and the dialog stays open
                            // for another try.
                            if(!PlaybackHelper.playlistExists(name))
                            {
                                // The Playlist entry is added to settings only after
                                // createPlaylistFile reports success; on failure a toast is shown
                                // and the dialog stays open.
                                if(PlaybackHelper.createPlaylistFile(name))
                                {
                                    Playlist playlist = new Playlist();
                                    // The id comes from PlaybackHelper.nextPlaylistId, not from
                                    // the name, so two playlists can be told apart even after a
                                    // rename.
                                    playlist.id = PlaybackHelper.nextPlaylistId();
                                    playlist.title = name;
                                    settings.playlists.add(playlist);
                                    // Sorted with PlaylistComparator before being passed to
                                    // updatePlaylists, so the new entry sits in comparator order
                                    // rather than at the end.
                                    Collections.sort(settings.playlists, new PlaylistComparator());
                                    settings.updatePlaylists(settings.playlists);
                                    Toast.makeText(App.instance, App.instance.getString(R.string.playlist_capital) + " \"" + name + "\" " + App.instance.getString(R.string.created), Toast.LENGTH_SHORT)
                                        .show();
                                    dismiss();
                                }
                                else
                                {
                                    TextHelper.showToast(App.instance, R.string.could_not_create_playlist, App.instance, Toast.LENGTH_SHORT);
                                }

                                return;
                            }
                            else
                            {
                                Toast.makeText(App.instance, App.instance.getString(R.string.playlist_name) + " '" + name + "' " +  App.instance.getString(R.string.already_exists), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first: a dismissed dialog is still created, and its views need the context.
        context = getContext();

        // Without storage permission the dialog closes.
        if(!Connectivity.isGranted())
        {
            dismiss();
            return;
        }

        if(savedInstanceState != null)
        {
            // Restores the text saved by onSaveInstanceState; onCreateDialog puts it into the new
            // field.
            initialText = savedInstanceState.getString("KEY_EDIT_TEXT_STRING");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the field's current text so a rebuilt dialog does not lose what was typed.
        outState.putString("KEY_EDIT_TEXT_STRING", textInput.getText().toString());
    }
}
