/*
 * Runnable that, when run, calls the held ad view's c method with that same view's h field.
 */
package app.mediation.adview;

import com.applovin.impl.mediation.ads.MaxAdViewImpl;

public class AdViewUpdateTask
    implements Runnable
{
    public final MaxAdViewImpl adView;

    public AdViewUpdateTask(MaxAdViewImpl adView)
    {
        this.adView = adView;
    }

    @Override
    public void run()
    {
        adView.c( adView.h );
    }
}
