package com.raltatro.athome.center.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringUtils {
    public static final Charset CHARSET_UTF8;

    static {
        // UTF-8 is a charset every Java platform must support, so this lookup does not fail.
        CHARSET_UTF8 = Charset.forName("UTF-8");
    }

    /**
     * Split the src by the given split characters.
     *
     * @param src             the string to split, may be null or empty
     * @param splitCharacters the characters to split at
     * @return the trimmed, non-empty parts
     */
    public static List<String> split(String src, char... splitCharacters) {
        List<String> out = new ArrayList<String>();
        if (src != null && !src.isEmpty()) {
            boolean inString = true;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < src.length(); ++i) {
                char charInSrc = src.charAt(i);
                // Split characters are never kept, and runs of them yield no empty parts. For
                // example, split(" a, ,b ", ',') returns ["a", "b"].
                if (contains(splitCharacters, charInSrc)) {
                    if (inString) {
                        inString = false;
                        if (sb.length() > 0) {
                            // Each part is trimmed, so whitespace-only parts between separators
                            // are dropped.
                            String string = sb.toString().trim();
                            sb.setLength(0);
                            if (!string.isEmpty()) {
                                out.add(string);
                            }
                        }
                    }
                } else {
                    if (!inString) {
                        inString = true;
                    }
                    sb.append(charInSrc);
                }
            }
            // Adds the text after the last separator, which no separator flushed.
            if (inString && sb.length() > 0) {
                String string = sb.toString().trim();
                if (!string.isEmpty()) {
                    out.add(string);
                }
            }
        }
        return out;
    }

    /**
     * This simply concatenates the passed input strings into the string builder
     * with the given separator.
     *
     * @param stringBuilder the string builder to append to
     * @param separator     the separator between the strings
     * @param strings       the strings to concatenate
     * @return the string builder used for the concatenation
     */
    public static StringBuilder concatStringsWithSeparator(StringBuilder stringBuilder, String separator, String... strings) {
        for (int i = 0; i < strings.length; ++i) {
            if (i > 0) {
                stringBuilder.append(separator);
            }
            stringBuilder.append(strings[i]);
        }
        return stringBuilder;
    }

    public static String concatStringsWithSeparator(Iterable<?> collection, String separator) {
        StringBuilder result = new StringBuilder();
        // An empty collection yields "", and null elements are written as "null".
        Iterator<?> iterator = collection.iterator();
        if (iterator.hasNext()) {
            result.append(iterator.next());
            while (iterator.hasNext()) {
                result.append(separator).append(iterator.next());
            }
        }
        return result.toString();
    }

    private static boolean contains(char[] letterArray, char queryLetter) {
        boolean result = false;
        for (char letter : letterArray) {
            if (letter == queryLetter) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This parses an integer and returns the default value for any empty,
     * null or otherwise invalid string.
     *
     * @param value        the string to parse, may be null or otherwise empty or malformed
     * @param defaultValue the default value
     * @return the parsed integer or the default value
     */
    public static int parseInt(String value, int defaultValue) {
        int val = defaultValue;
        if (value != null && !value.isEmpty()) {

            try {
                // Integer.parseInt does not trim, so " 5" falls back to the default. A value
                // outside the int range also falls back.
                val = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // fall back to defaultValue
            }
        }
        return val;
    }

    /**
     * This parses a long and returns the default value for any empty,
     * null or otherwise invalid string.
     *
     * @param value        the string to parse, may be null or otherwise empty or malformed
     * @param defaultValue the default value
     * @return the parsed long or the default value
     */
    public static long parseLong(String value, long defaultValue) {
        long val = defaultValue;
        if (value != null && !value.isEmpty()) {
            try {
                val = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // fall back to defaultValue
            }
        }
        return val;
    }

    public static float parseFloat(String value, float defaultValue) {
        float val = defaultValue;
        if (value != null && !value.isEmpty()) {
            try {
                // Float parsing tolerates surrounding whitespace and accepts forms such as "NaN"
                // and "Infinity".
                val = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // fall back to defaultValue
            }
        }
        return val;
    }

    /**
     * This parses a double and returns the default value for any empty,
     * null or otherwise invalid string.
     *
     * @param value        the string to parse, may be null or otherwise empty or malformed
     * @param defaultValue the default value
     * @return the parsed double or the default value
     */
    public static double parseDouble(String value, double defaultValue) {
        double val = defaultValue;
        if (value != null && !value.isEmpty()) {
            try {
                // Same parsing rules as parseFloat, at double precision.
                val = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                // fall back to defaultValue
            }
        }
        return val;
    }

    /**
     * This parses a boolean and returns the default value for any empty
     * or null string. Any other string that is not "true" yields false.
     *
     * @param value        the string to parse, may be null or empty
     * @param defaultValue the default value
     * @return the parsed boolean or the default value
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        boolean val = defaultValue;
        if (value != null && !value.isEmpty()) {
            // Boolean.parseBoolean ignores case, so "TRUE" yields true. Every other non-empty
            // string yields false, not the default.
            val = Boolean.parseBoolean(value);
        }
        return val;
    }

    /**
     * If input is null or empty, this method returns the given replacement
     * string straight. Otherwise, the passed input is returned.
     *
     * @param input       the input string, may be null or empty
     * @param replacement the replacement, may be null
     * @return the input, or the replacement if input was empty
     */
    public static String replaceEmpty(String input, String replacement) {
        return (input == null || input.isEmpty()) ? replacement : input;
    }

    private StringUtils() {
    }

    /********************************* String Utils for renaming files *********************************/

    /**
     * Create a name that can be used for a copy of a file: a trailing number is
     * incremented, otherwise " 2" is appended.
     *
     * @param name The string you want to make a copy
     * @return The new, copied name, or null if name is null or empty
     */
    public static String createCopyName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }

        String result;

        try {
            // The greedy match removes everything up to the last non-digit, leaving only trailing
            // digits. For example, "photo 7" gives "7" and a result of "photo 8", and "file9"
            // gives "file10".
            String ext = name.replaceFirst("^.*\\D", "");
            // With no trailing digits, ext is empty and parseInt throws; a digit run too big for
            // an int also throws. Both cases append " 2", so "photo" gives "photo 2".
            int i = Integer.parseInt(ext);
            String frontname = name.substring(0, name.length() - ext.length());
            result = frontname + (i + 1);
        } catch (Exception e) {
            result = name + " 2";
        }

        return result;
    }



    public static String addSmallItalicTags(String s) {
        // s is inserted as is, without any escaping.
        return "<small><i>" + s + "</i></small>";
    }

    public static String removeLastWord(String str) {
        // Only a plain space counts as a word break, and str must not be null. "a b c" gives "a
        // b", and a single word gives "".
        return (!str.trim().contains(" ")) ? "" : str.trim().substring(0, str.trim().lastIndexOf(" "));
    }

    public static String getLastWord(String str) {
        // "a b c" gives "c", and a single word comes back trimmed.
        return (!str.trim().contains(" ")) ? str.trim() : str.trim().substring(str.trim().lastIndexOf(" ") + 1, str.trim().length());
    }
}
