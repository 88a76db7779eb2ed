/*
 * Reports a failed load to the holder's callback at most once per wrapper, then may schedule the
 * adapter's destruction.
 */
package app.mediation.wrapper;

import app.ads.sdk.core.settings.SettingKeys;
import app.ads.sdk.mediation.ads.NetworkSettings;

public class LoadFailureTask implements Runnable {
    public final MediationAdapterWrapper.ListenerHolder listenerHolder;
    public final int errorCode;
    public final String adUnitId;

    public LoadFailureTask(MediationAdapterWrapper.ListenerHolder listenerHolder, int errorCode, String adUnitId) {
        this.listenerHolder = listenerHolder;
        this.errorCode = errorCode;
        this.adUnitId = adUnitId;
    }

    @Override
    public void run() {
        // compareAndSet lets only the first run that finds loadStarted false report the failure;
        // once it is true, later runs do nothing.
        if (listenerHolder.wrapper.loadStarted.compareAndSet(false, true)) {
            listenerHolder.callback.onAdFailedToLoad(listenerHolder.wrapper.adUnitId, errorCode, adUnitId);

            // destroy the adapter after a failed load when the settings ask for it
            NetworkSettings settings = listenerHolder.wrapper.settings;
            // An override wins when present, defaulting to false; otherwise the network setting is
            // read, defaulting to the SDK-wide DESTROY_ON_LOAD_FAILURE value.
            if (settings.hasOverride("destroy_on_load_failure") ? settings.getOverrideBoolean("destroy_on_load_failure", Boolean.FALSE)
                    : settings.getBoolean("destroy_on_load_failure", settings.sdk.get(SettingKeys.DESTROY_ON_LOAD_FAILURE)))
                listenerHolder.wrapper.schedule("destroy", new AdDestroyTask(listenerHolder.wrapper));
        }
    }
}
