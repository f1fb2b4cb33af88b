/*
 * Builds a string from another string repeated a given number of times, with the result's capacity
 * computed up front.
 */
package app.print;

public final class StringRepeater
{
    /**
     * "ab" with times 3 gives "ababab" using a builder of capacity 6; times 0 or an empty string
     * return "" and times 1 returns the input itself.
     */
    public static String repeat(String string, int times) {
        if (times < 0) {
            throw new IllegalArgumentException("count is negative: " + times);
        }
        int length = string.length();

        if (times == 0 || length == 0) {
            return "";
        }

        if (times == 1) {
            return string;
        }

        // Checked by division so that length * times is never computed when it would overflow int.
        if (string.length() > Integer.MAX_VALUE / times) {
            throw new OutOfMemoryError("Repeating " + string.length() + " bytes String " + times +
                    " times will produce a String exceeding maximum size.");
        }

        StringBuilder builder = new StringBuilder(length * times);
        for (int i = 0; i < times; i++) {
            builder.append(string);
        }

        return builder.toString();
    }
}
