/*
 * Answers the controller request with the same CastChooserDialog the chooser uses, so a connected
 * route still opens the route list, status and volume; the context comes from onAttach, which runs
 * before onCreateDialog.
 */
package cast;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class CastControllerDialogFragment extends MediaRouteControllerDialogFragment
{
    public Context context;

    public CastControllerDialogFragment()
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
