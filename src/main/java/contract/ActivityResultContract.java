/*
 * Base contract that turns typed input into a launch Intent and parses the result back.
 * getSynchronousResult lets a subclass answer without launching, and the default null means the
 * request must be launched.
 */
package contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
  public abstract Intent createIntent(Context context, I input);

  public abstract O parseResult(int resultCode, Intent intent);

  public ActivityResultContract.SynchronousResult<O> getSynchronousResult(Context context, I input) {
    return null;
  }

  /**
   * Carries a result available immediately, without starting an activity.
   */
  public static final class SynchronousResult<T> {
    public final T value;
    public SynchronousResult(T value) {
      this.value = value;
    }
  }
}
