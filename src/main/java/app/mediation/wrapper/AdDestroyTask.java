/*
 * Logs, then calls onDestroy on the wrapper's current adapter.
 */
package app.mediation.wrapper;

public class AdDestroyTask implements Runnable {
    public final MediationAdapterWrapper wrapper;

    public AdDestroyTask(MediationAdapterWrapper wrapper) { this.wrapper = wrapper; }

    @Override
    public void run() {
        wrapper.log("destroy");
        wrapper.adapter.onDestroy();
        // Cleared after onDestroy, so any task run later finds the wrapper's adapter null.
        wrapper.adapter = null;
    }
}
