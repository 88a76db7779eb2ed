package util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text helpers for the library search.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The form search terms and searched text are compared in: lower case, with accents removed,
     * so "Beyoncé" and "beyonce" match. Spaces are kept as they are.
     */
    public static String normalize(String text) {
        if (text == null)
            return "";
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.getDefault());
    }
}
