/*
 * Contract for a runtime permission request. createIntent expects a String[] and puts it under the
 * permissions extra. parseResult pairs the returned permission names with their grant results.
 * getSynchronousResult answers without launching when the array is empty or everything is already
 * granted.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import collection.EmptyMap;
import collection.MapConversions;
import compat.ContextHelper;
import tuple.Pair;
import util.MapCapacity;

public final class RequestMultiplePermissions extends ActivityResultContract {
  public RequestMultiplePermissions() {
    super();
  }

  @Override
  public Intent createIntent(Context context, Object input) {
    String[] permissions = (String[]) input;
    Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
    return intent;
  }

  @Override
  public Object parseResult(int resultCode, Intent intent) {
    // -1 is Activity.RESULT_OK; any other code, such as a cancelled request, yields an empty map.
    if (resultCode != -1) {
      return EmptyMap.INSTANCE;
    } else if (intent == null) {
      return EmptyMap.INSTANCE;
    } else {
      String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
      int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
      if (grantResults == null) {
        return EmptyMap.INSTANCE;
      } else if (permissions == null) {
        return EmptyMap.INSTANCE;
      } else {
        ArrayList<Boolean> granted = new ArrayList<>(grantResults.length);

        for (int grantResult : grantResults) {
          // 0 is PackageManager.PERMISSION_GRANTED, so each result becomes true only when granted.
          granted.add(grantResult == 0);
        }

        ArrayList<String> requested = new ArrayList<>();

        // Dropping null names shifts the pairing: names [A, null, B] with results [0, -1, 0] give
        // A→true and B→false.
        for (String permission : permissions) {
          if (permission != null) {
            requested.add(permission);
          }
        }

        // Pair each requested permission with its grant result
        Iterator<String> it1 = requested.iterator();
        Iterator<Boolean> it2 = granted.iterator();
        ArrayList pairs = new ArrayList<>(Math.min(requested.size(), granted.size()));

        // Zipping stops at the shorter list, so surplus names or results are dropped.
        while (it1.hasNext() && it2.hasNext()) {
          Object permission = it1.next();
          Object isGranted = it2.next();
          pairs.add(new Pair(permission, isGranted));
        }

        return MapConversions.toMap(pairs);
      }
    }
  }

  @Override
  public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
    String[] permissions = (String[]) input;
    // An empty request succeeds at once with an empty map.
    if (!(permissions.length == 0)) {
      int count = permissions.length;
      int index = 0;

      boolean allGranted;
      while (true) {
        if (index >= count) {
          allGranted = true;
          break;
        }

        String permission = permissions[index];
        // Stops at the first permission not held; returning null then tells the caller to launch
        // the real request.
        if ((ContextHelper.checkSelfPermission(context, permission) == 0) == false) {
          allGranted = false;
          break;
        }

        ++index;
      }

      if (allGranted) {
        int capacity = MapCapacity.forSize(permissions.length);
        // The capacity never goes below 16; every entry is TRUE in input order, and duplicate
        // names collapse into one key.
        LinkedHashMap<String, Boolean> result = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        count = permissions.length;

        for (index = 0; index < count; ++index) {
          result.put(permissions[index], Boolean.TRUE);
        }

        return new ActivityResultContract.SynchronousResult<>(result);
      } else {
        return null;
      }
    } else {
      return new ActivityResultContract.SynchronousResult<>(EmptyMap.INSTANCE);
    }
  }
}
