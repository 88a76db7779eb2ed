/*
 * Pass-through contract: the caller's Intent is launched unchanged, and the result code and data
 * come back wrapped in an ActivityResult. It inherits the null synchronous result, so it always
 * launches.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
  public StartActivityForResult() {
    super();
  }

  @Override
  public Intent createIntent(Context context, Intent input) {
    return input;
  }

  @Override
  public ActivityResult parseResult(int resultCode, Intent intent) {
    return new ActivityResult(resultCode, intent);
  }
}
