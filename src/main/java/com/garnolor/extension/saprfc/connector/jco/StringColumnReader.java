/*
 * Converts one fixed-width field of a text record into a Java value chosen by the JCo type code
 * given to readColumn: trimmed strings, Date values for dates and times, Integer or Double for
 * numbers, or byte arrays from hex. The trim helpers return counts or lengths rather than
 * substrings, and readColumn combines them with substring to cut the field. Date and time parsing
 * tries strict formats first and then falls back, and date, time and number fields that start with
 * '*' are rejected as truncated.
 */
package com.garnolor.extension.saprfc.connector.jco;

import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.extension.saprfc.connector.SapRfcClientException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringColumnReader {

    private static final SimpleDateFormat DATE_RFC = new ThreadSafeSimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    /**
     * Left lenient and used only as the last date fallback, so values the strict formats reject,
     * such as an out-of-range day, are rolled over instead of failing.
     */
    private static final SimpleDateFormat DATE_RFC_LENIENT = new ThreadSafeSimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    private static final SimpleDateFormat DATE_ISO = new ThreadSafeSimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat TIME_RFC = new ThreadSafeSimpleDateFormat("HHmmss", Locale.ENGLISH);
    private static final SimpleDateFormat TIME_ISO = new ThreadSafeSimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * Value returned for the end-of-day time; lenient parsing rolls hour 24 into the following
     * day, and if that parse fails it stays null.
     */
    private static final Date TIME_24_00_00;
    private static final String EMPTY_STRING = "";

    static {
        Date d = null;
        try {
            // parsed while the format is still lenient, so that hour 24 is accepted
            d = TIME_RFC.parse("240000");
        } catch (ParseException e) {
        }
        TIME_24_00_00 = d;

        // Strictness is set only after TIME_24_00_00 is computed; while lenient, these formats
        // would roll invalid dates or times over rather than reject them.
        DATE_RFC.setLenient(false);
        DATE_ISO.setLenient(false);
        TIME_RFC.setLenient(false);
        TIME_ISO.setLenient(false);
    }

    /**
     * Counts leading '0' characters to skip but never the last character of the field, so at least
     * one remains: "0007" gives 3, leaving "7", and "0000" also gives 3, leaving "0"; a len of 0
     * gives 0.
     */
    protected static int trimLeadingZeros(final CharSequence src, final int offset, int len) {
        int i;
        for (i = offset; --len > 0 && src.charAt(i) == '0'; i++) ;
        return i - offset;
    }

    /**
     * Counts leading spaces the same way: "  42-" gives 2, and an all-blank field still keeps its
     * last character.
     */
    protected static int trimLeadingSpaces(final CharSequence src, final int offset, int len) {
        int i;
        for (i = offset; --len > 0 && src.charAt(i) == ' '; i++) ;
        return i - offset;
    }

    protected static int trimLeadingSpacesAndAsterisks(final CharSequence src, final int offset, int len) {
        int i;
        for (i = offset; --len > 0 && (src.charAt(i) == ' ' || src.charAt(i) == '*'); i++) ;
        return i - offset;
    }

    /**
     * Returns the field length after dropping trailing spaces, clamped to the end of src; 0 means
     * blank. Example: "12  " with len 4 gives 2.
     */
    protected static int trimTrailingSpaces(final CharSequence src, final int offset, int len) {
        int i = Math.min(offset + len, src.length());
        for (len = i - offset; len > 0; len--)
            if (src.charAt(--i) != ' ')
                break;
        return len;
    }

    // parses a hexadecimal string into bytes
    private static byte[] parseBytes(final CharSequence src, int offset, int len) {
        // Two hex digits form one byte, high nibble first; an odd length leaves the last digit as
        // a high nibble, so "A1F" gives the two bytes 0xA1 and 0xF0.
        final byte[] retVal = new byte[(len + 1) >> 1];
        int i = 0;
        while (len > 0) {
            byte byteValue = (byte) (Character.digit(src.charAt(offset++), 16) << 4);
            if (--len > 0) {
                byteValue |= Character.digit(src.charAt(offset++), 16);
                len--;
            }
            retVal[i++] = byteValue;
        }
        return retVal;
    }

    public static Object readColumn(final String src, int offset, final int len, final int jCoType) {
        // A zero-length field is null whatever its type.
        if (len == 0) {
            return null;
        }
        switch (jCoType) {
            // String-like codes drop trailing spaces; a blank field gives the empty string rather
            // than null.
            case 0:
            case 28:
            case 29: {
                final int newLen = trimTrailingSpaces(src, offset, len);
                return newLen <= 0 ? EMPTY_STRING : src.substring(offset, offset + newLen);
            }
            // Blank and all-zero dates are null, and all-nines forms map to one fixed maximum
            // value; then strict compact, strict ISO and lenient compact are tried in that order,
            // and only the last failure is reported.
            case 1: {
                checkTruncated(src, offset, len, "date");
                final int newLen = trimTrailingSpaces(src, offset, len);
                if (newLen == 0) {
                    return null;
                }
                String value = src.substring(offset, offset + newLen);
                if (value.equals("00000000") || value.equals("0000-00-00")) {
                    return null;
                }
                if (value.equals("99999999") || value.equals("9999-99-99")) {
                    value = "99991231";
                }
                try {
                    return DATE_RFC.parse(value);
                } catch (Exception ignore) {
                    try {
                        return DATE_ISO.parse(value);
                    } catch (Exception ignoreToo) {
                    }
                    try {
                        return DATE_RFC_LENIENT.parse(value);
                    } catch (Exception e) {
                        throw new SapRfcClientException(e.getMessage() + " when parsing date value '" + value + "'", e);
                    }
                }
            }
            // 240000 and 24:00:00 bypass parsing because the strict formats reject hour 24;
            // otherwise strict compact is tried, then strict ISO.
            case 3: {
                checkTruncated(src, offset, len, "time");
                final int newLen = trimTrailingSpaces(src, offset, len);
                if (newLen == 0) {
                    return null;
                }
                String value = src.substring(offset, offset + newLen);
                if (value.equals("240000") || value.equals("24:00:00")) {
                    return TIME_24_00_00;
                }

                try {
                    return TIME_RFC.parse(value);
                } catch (Exception ignore) {
                }
                try {
                    return TIME_ISO.parse(value);
                } catch (Exception e) {
                    throw new SapRfcClientException(e.getMessage() + " when parsing time value '" + value + "'", e);
                }
            }
            // Leading spaces are skipped and a trailing minus sign negates: "  42-" skips 2,
            // leaves "42-" and returns -42, while "  42 " returns 42.
            case 8:
            case 9:
            case 10: {
                checkTruncated(src, offset, len, "integer");
                final int skipped = trimLeadingSpaces(src, offset, len);
                // A blank field is null; trimLeadingSpaces never skips the last character, so the
                // field is measured from its end.
                if (trimTrailingSpaces(src, offset, len) == 0) {
                    return null;
                }
                final int newLen = trimTrailingSpaces(src, offset + skipped, len - skipped);
                return newLen > 0 && src.charAt(offset + skipped + newLen - 1) == '-' ?
                        -Integer.parseInt(src.substring(offset + skipped, offset + skipped + newLen - 1)) :
                        Integer.parseInt(src.substring(offset + skipped, offset + skipped + newLen));
            }
            // Same sign handling as the integer case, producing a Double.
            case 2:
            case 7:
            case 23:
            case 24:
            case 40: {
                checkTruncated(src, offset, len, "numeric");
                final int skipped = trimLeadingSpaces(src, offset, len);
                if (trimTrailingSpaces(src, offset, len) == 0) {
                    return null;
                }
                final int newLen = trimTrailingSpaces(src, offset + skipped, len - skipped);
                return newLen > 0 && src.charAt(offset + skipped + newLen - 1) == '-' ?
                        -Double.parseDouble(src.substring(offset + skipped, offset + skipped + newLen - 1)) :
                        Double.parseDouble(src.substring(offset + skipped, offset + skipped + newLen));
            }
            // Hex bytes with no trimming and no truncation check; every character of the field is
            // decoded.
            case 4:
            case 30: {
                return parseBytes(src, offset, len);
            }
            // Trailing spaces and then leading zeros are removed, keeping at least one digit:
            // "00120  " gives "120", "000" gives "0", and a blank field gives "".
            case 6: {
                final int newLen = trimTrailingSpaces(src, offset, len);
                final int skipped = trimLeadingZeros(src, offset, newLen);
                return src.substring(offset + skipped, offset + skipped + newLen - skipped);
            }
            // Any other type code is read as text, like the string-like codes above.
            default: {
                final int newLen = trimTrailingSpaces(src, offset, len);
                return newLen == 0 ? EMPTY_STRING : src.substring(offset, offset + newLen);
            }
        }
    }

    /**
     * A leading '*' marks a value the read function cut short; it is checked before blank
     * handling, so such a field fails even where a blank one would give null.
     */
    private static void checkTruncated(String src, int offset, int len, final String type) {
        if (src.charAt(offset) == '*') {
            throw new SapRfcClientException("Error parsing truncated " + type + " value '" +  src.substring(offset, offset + len) +
                    "'. The RFC_READ_TABLE function can truncate some columns. Consider using a custom read function installed to SAP.");
        }
    }
}
