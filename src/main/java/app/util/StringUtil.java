package app.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * The two strings joined, e.g. ("ApiKey ", "abc") gives "ApiKey abc".
     */
    public static String concat(String first, String second) {
        return first + second;
    }
}
