package app.util;

public class StringBuilderHelper {

    /**
     * A StringBuilder started with the given text.
     */
    public static StringBuilder create(String s) {
        return new StringBuilder(s);
    }
}
