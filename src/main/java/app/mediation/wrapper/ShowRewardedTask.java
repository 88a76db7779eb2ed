/*
 * Shows a loaded rewarded ad through the wrapper's adapter on the given activity.
 */
package app.mediation.wrapper;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxRewardedAdapter;

public class ShowRewardedTask implements Runnable {
    public final MediationAdapterWrapper wrapper;
    public final Activity activity;

    public ShowRewardedTask(MediationAdapterWrapper wrapper, Activity activity) {
        this.wrapper = wrapper;
        this.activity = activity;
    }

    /**
     * Like the load tasks, sends callbacks to the wrapper's adapterListener, and reuses its stored
     * adapterParameters.
     */
    @Override
    public void run() { ((MaxRewardedAdapter) wrapper.adapter).showRewardedAd(wrapper.adapterParameters, activity, wrapper.adapterListener); }
}
