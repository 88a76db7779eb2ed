/*
 * Starts an ad-view load on the wrapper's adapter, passing the ad's format, the activity and the
 * wrapper's adapter listener, which receives the load result.
 */
package app.mediation.wrapper;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

import app.ads.sdk.mediation.ads.MediatedAd;

public class LoadAdViewTask implements Runnable {
    public final MediationAdapterWrapper wrapper;
    public final MaxAdapterResponseParameters parameters;
    public final MediatedAd ad;
    public final Activity activity;

    public LoadAdViewTask(MediationAdapterWrapper wrapper, MaxAdapterResponseParameters parameters, MediatedAd ad, Activity activity) {
        this.wrapper = wrapper;
        this.parameters = parameters;
        this.ad = ad;
        this.activity = activity;
    }

    /**
     * The adapter is read and cast to MaxAdViewAdapter when the task runs, so it must be that type
     * then or the cast throws.
     */
    @Override
    public void run() { ((MaxAdViewAdapter) wrapper.adapter).loadAdViewAd(parameters, ad.getFormat(), activity, wrapper.adapterListener); }
}
