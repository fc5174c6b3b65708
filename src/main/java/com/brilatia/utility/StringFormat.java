package com.brilatia.utility;

import java.util.Calendar;

public abstract class StringFormat {
    /**
     Left pads an int with "0" and returns resulting string. This is
     useful for formatting dates etc.

     @param        src      value to be padded
     @param        size              desired size of padded string
     @return                          padded string
     */
    public static String leftPad(int src, int size) {
        // The digits are padded as text, so a minus sign stays inside the padding: leftPad(7, 3)
        // is "007", but leftPad(-5, 3) is "0-5".
        return leftPad(Integer.toString(src), '0', size);
    }

    /**
     Left pads a long with "0" and returns resulting string. This is
     useful for formatting dates etc.

     @param        src      value to be padded
     @param        size              desired size of padded string
     @return                          padded string
     */
    public static String leftPad(long src, int size) {
        return leftPad(Long.toString(src), '0', size);
    }

    /**
     Left pads a string, e.g. "ab", with padChar and returns resulting string.

     @param        src               string to be padded
     @param        padChar           character to pad with
     @param        size              desired size of padded string
     @return                         padded string
     */
    public static String leftPad(String src, char padChar, int size) {
        StringBuffer result = new StringBuffer(size);
        leftPad(src, padChar, size, result);
        return result.toString();
    }

    /**
     * Appends to whatever the buffer already holds. Never truncates: a size below src's length
     * leaves src whole, and a null src produces size pad characters alone.
     */
    public static void leftPad(String src, char padChar, int size, StringBuffer buffer) {
        int srcLength = src != null ? src.length() : 0;
        if (size < srcLength) {
            size = srcLength;
        }
        for (int n=0; n< size-srcLength; n++) {
            buffer.append(padChar);
        }
        if (src != null) {
            buffer.append(src);
        }
    }

    /**
     Right pads a string, e.g. "ab", with padChar and returns resulting string.

     @param        src               string to be padded
     @param        padChar           character to pad with
     @param        size              desired size of padded string
     @return                         padded string
     */
    public static String rightPad(String src, char padChar, int size) {
        StringBuffer result = new StringBuffer(size);
        rightPad(src, padChar, size, result);
        return result.toString();
    }

    /**
     * Same rules as the buffer form of leftPad, with the padding placed after src.
     */
    public static void rightPad(String src, char padChar, int size, StringBuffer buffer) {
        int srcLength = src != null ? src.length() : 0;
        if (size < srcLength) {
            size = srcLength;
        }
        if (src != null) {
            buffer.append(src);
        }
        for (int n=0; n< size-srcLength; n++) {
            buffer.append(padChar);
        }
    }

    public static String formatLongDate(Calendar calendar) {
        // yyyymmdd
        String years = StringFormat.leftPad(calendar.get(Calendar.YEAR), 4);
        return years + formatDate(calendar);
    }

    /**
     * Returns mmdd, four characters for any valid calendar.
     */
    public static String formatDate(Calendar calendar) {
        // mmdd

        // adjust to make the range of the month field 1-12
        String months = StringFormat.leftPad((calendar.get(Calendar.MONTH) + 1), 2);
        String days = StringFormat.leftPad(calendar.get(Calendar.DAY_OF_MONTH), 2);
        return months + days;
    }

    /**
     * hhmmss in 24-hour form taken from HOUR_OF_DAY, always six characters.
     */
    public static String formatTime(Calendar calendar) {
        StringBuffer time = new StringBuffer(6);
        time.append(StringFormat.leftPad(calendar.get(Calendar.HOUR_OF_DAY), 2));
        time.append(StringFormat.leftPad(calendar.get(Calendar.MINUTE), 2));
        time.append(StringFormat.leftPad(calendar.get(Calendar.SECOND), 2));
        return time.toString();
    }

    /**
     * yyyymmddhhmmss, fourteen characters for a four-digit year.
     */
    public static String formatLongDateTime(Calendar calendar) {
        return formatLongDate(calendar) + formatTime(calendar);
    }

    /**
     * mmddhhmmss, ten characters with no year.
     */
    public static String formatDateTime(Calendar calendar) {
        return formatDate(calendar) + formatTime(calendar);
    }

    /**
     * Extracts all alpha characters from a provided string.
     *
     * @param in String to parse
     * @return String with all non-alpha chars removed.
     */
    public static String extractAlphabets(String in) {
        // A null input throws NullPointerException. Character.isLetter accepts any Unicode letter,
        // not only ASCII letters.
        StringBuffer out = new StringBuffer();

        // copy only alpha characters
        for (int i = 0; i < in.length(); i++) {
            if (Character.isLetter(in.charAt(i))) {
                out.append(in.charAt(i));
            }
        }

        return out.toString();
    }

    /**
     * Removes all alpha characters from a provided string.
     *
     * @param in String to parse
     * @return String with all alpha chars removed.
     */
    public static String removeAlphabets(String in) {
        StringBuffer out = new StringBuffer();

        // copy only non-alpha characters
        for (int i = 0; i < in.length(); i++) {
            if (!Character.isLetter(in.charAt(i))) {
                out.append(in.charAt(i));
            }
        }

        return out.toString();
    }

    /**
     * Removes all letters and digits from a provided string.
     *
     * @param in String to parse
     * @return String with all alpha-numeric chars removed.
     */
    public static String removeAlphaNumerics(String in) {
        // isLetterOrDigit, like isDigit below, also counts non-ASCII Unicode digits.
        StringBuffer out = new StringBuffer();

        // copy only non-alpha-numeric characters
        for (int i = 0; i < in.length(); i++) {
            if (!Character.isLetterOrDigit(in.charAt(i))) {
                out.append(in.charAt(i));
            }
        }

        return out.toString();
    }

    /**
     * Removes all digits from a provided string.
     *
     * @param in String to parse
     * @return String with all digit chars removed.
     */
    public static String removeNumerics(String in) {
        StringBuffer out = new StringBuffer();

        // copy only non-digit characters
        for (int i = 0; i < in.length(); i++) {
            if (!Character.isDigit(in.charAt(i))) {
                out.append(in.charAt(i));
            }
        }

        return out.toString();
    }

    /**
     Determines whether a string is ALL numeric.

     @param in provided string
     @return true if string is all numeric, false otherwise
     */
    public static boolean isAllNumeric(String in) {
        // An empty string has no non-digit character and returns true. No sign or decimal point is
        // accepted, so "-5" returns false.
        Assert.isNotNull(in);
        int inLength = in.length();
        int i;
        for (i = 0; i < inLength && Character.isDigit(in.charAt(i)); i++)
            ;

        return (i == inLength);
    }

}
