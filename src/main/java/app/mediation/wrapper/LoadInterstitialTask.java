/*
 * Starts an interstitial load on the wrapper's adapter with the given response parameters and
 * activity; results arrive on the wrapper's adapter listener.
 */
package app.mediation.wrapper;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

public class LoadInterstitialTask implements Runnable {
    public final MediationAdapterWrapper wrapper;
    public final MaxAdapterResponseParameters parameters;
    public final Activity activity;

    public LoadInterstitialTask(MediationAdapterWrapper wrapper, MaxAdapterResponseParameters parameters, Activity activity) {
        this.wrapper = wrapper;
        this.parameters = parameters;
        this.activity = activity;
    }

    /**
     * Reads wrapper.adapter at run time and casts it to MaxInterstitialAdapter.
     */
    @Override
    public void run() { ((MaxInterstitialAdapter) wrapper.adapter).loadInterstitialAd(parameters, activity, wrapper.adapterListener); }
}
