/*
 * Reports a failed display to the holder's callback with the error code and ad unit id. For a
 * rewarded ad that is a FullscreenAd, it also marks the reward as handled.
 */
package app.mediation.wrapper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;

import app.ads.sdk.mediation.ads.FullscreenAd;

public class AdDisplayErrorTask implements Runnable {
    public final MediationAdapterWrapper.ListenerHolder listenerHolder;
    public final int errorCode;
    public final String adUnitId;

    public AdDisplayErrorTask(MediationAdapterWrapper.ListenerHolder listenerHolder, int errorCode, String adUnitId) {
        this.listenerHolder = listenerHolder;
        this.errorCode = errorCode;
        this.adUnitId = adUnitId;
    }

    @Override
    public void run() {
        final MediationCallback callback = listenerHolder.callback;
        MaxAd maxAd = listenerHolder.wrapper.maxAd;
        callback.onAdWasNotDisplayed(errorCode, adUnitId);

        // The flag is set only after the callback returns, and only when both the REWARDED format
        // and the FullscreenAd type match.
        if (maxAd.getFormat() == MaxAdFormat.REWARDED && maxAd instanceof FullscreenAd)
            ((FullscreenAd) maxAd).rewardHandled.set(true);
    }
}
