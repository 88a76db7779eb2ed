/*
 * Starts a rewarded-ad load on the wrapper's adapter with the given parameters and activity,
 * reporting results to the wrapper's adapter listener.
 */
package app.mediation.wrapper;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

public class LoadRewardedTask implements Runnable {
    public final MediationAdapterWrapper wrapper;
    public final MaxAdapterResponseParameters parameters;
    public final Activity activity;

    public LoadRewardedTask(MediationAdapterWrapper wrapper, MaxAdapterResponseParameters parameters, Activity activity) {
        this.wrapper = wrapper;
        this.parameters = parameters;
        this.activity = activity;
    }

    /**
     * Casts the adapter to MaxRewardedAdapter at run time; any other adapter type fails the cast.
     */
    @Override
    public void run() { ((MaxRewardedAdapter) wrapper.adapter).loadRewardedAd(parameters, activity, wrapper.adapterListener); }
}
