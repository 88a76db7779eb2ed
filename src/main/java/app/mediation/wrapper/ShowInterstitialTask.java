/*
 * Shows a loaded interstitial through the wrapper's adapter on the given activity.
 */
package app.mediation.wrapper;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxInterstitialAdapter;

public class ShowInterstitialTask implements Runnable {
    public final MediationAdapterWrapper wrapper;
    public final Activity activity;

    public ShowInterstitialTask(MediationAdapterWrapper wrapper, Activity activity) {
        this.wrapper = wrapper;
        this.activity = activity;
    }

    /**
     * Uses the wrapper's stored adapterParameters rather than values passed in, so the wrapper
     * must hold them when this runs.
     */
    @Override
    public void run() { ((MaxInterstitialAdapter) wrapper.adapter).showInterstitialAd(wrapper.adapterParameters, activity, wrapper.adapterListener); }
}
