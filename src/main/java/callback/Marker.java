package callback;

/**
 * Told when one unit of a background job has finished.
 */
public interface Marker {
    void onComplete();
}
