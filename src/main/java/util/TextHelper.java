package util;

import android.content.Context;
import android.widget.Toast;

/**
 * Small text helpers: string resources appended to builders, quoted suffixes and toasts.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /** Appends the string resource and then the separator. Example: "Album" + " \"". */
    public static StringBuilder appendStringResource(Context context, int resId, StringBuilder builder, String separator) {
        return builder.append(context.getString(resId)).append(separator);
    }

    /** Appends the text and the closing suffix and returns the whole string. */
    public static String withQuotedSuffix(StringBuilder builder, String text, String suffix) {
        return builder.append(text).append(suffix).toString();
    }

    /** The two strings joined, the second right after the first. */
    public static String concat(String first, String second) {
        return first + second;
    }

    /** Shows the string resource (read from resContext) as a toast in context. */
    public static void showToast(Context resContext, int resId, Context context, int duration) {
        Toast.makeText(context, resContext.getString(resId), duration).show();
    }
}
