/*
 * Joins two or three strings by plain concatenation; a null part becomes the text "null".
 */
package app.text;

public class TextUtil {

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String b) {
        return a + b;
    }
}
