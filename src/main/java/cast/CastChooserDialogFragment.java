/*
 * Supplies CastChooserDialog in place of the stock route chooser dialog, keeping the context from
 * onAttach, which the fragment lifecycle runs before onCreateDialog builds the dialog.
 */
package cast;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

public class CastChooserDialogFragment extends MediaRouteChooserDialogFragment
{
    public Context context;

    public CastChooserDialogFragment()
    {
        super();
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new CastChooserDialog(context);
    }
}
