/*
 * Hands the media router framework the two custom fragments, so both chooser and controller
 * requests open CastChooserDialog.
 */
package cast;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

public final class CastDialogFactory extends MediaRouteDialogFactory
{
    @Override
    public final MediaRouteChooserDialogFragment onCreateChooserDialogFragment()
    {
        return new CastChooserDialogFragment();
    }

    @Override
    public final MediaRouteControllerDialogFragment onCreateControllerDialogFragment()
    {
        return new CastControllerDialogFragment();
    }
}
