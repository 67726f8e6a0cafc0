/*
 * Formats arguments from a compact format string at run time, with no literal text: each argument
 * takes one conversion character, d, x, X, c or s, and may take one width digit after it.
 * formatWith walks that string once, in step with the argument array, and sends each argument to
 * appendInteger, appendCharacter or a Formattable. A Formatter and the locale's zero digit are
 * created only for the first argument that needs them and then reused. Zero digits come from a map
 * filled at build time and read through zeroDigitFor.
 */
package com.oracle.svm.enterprise.core.stringformat;

import com.oracle.svm.core.util.ImageHeapMap;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.annotate.StringFormatIntrinsic;

import java.math.BigInteger;
import java.util.Formattable;
import java.util.Formatter;
import java.util.IllegalFormatCodePointException;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;

public final class StringFormatter {
    static final char decimalConversion = 'd';
    static final char hexLowerConversion = 'x';
    static final char hexUpperConversion = 'X';
    static final char charConversion = 'c';
    static final char stringConversion = 's';

    /**
     * Evaluates to "dxXcs".
     */
    static final String supportedConversions = "" + decimalConversion + hexLowerConversion + hexUpperConversion + charConversion + stringConversion;

    /**
     * Holds only locales whose zero digit is not '0'; zeroDigitFor falls back to '0' for any
     * locale not in it.
     */
    final EconomicMap<Locale, Character> localeZeroDigits = ImageHeapMap.create();

    static StringFormatter getSingleton() {
        return ImageSingletons.lookup(StringFormatter.class);
    }

    @StringFormatIntrinsic
    static String format(String format, Object[] args) {
        // Uses the default locale: the Formatter is built without a locale, and X upper-cases with
        // the default FORMAT locale.
        return formatWith(true, null, format, args);
    }

    @StringFormatIntrinsic
    static String format(Locale locale, String format, Object[] args) {
        // The locale may be null, in which case zeroDigitFor yields '0'.
        return formatWith(false, locale, format, args);
    }

    /*
     * Each argument is described by one conversion character in the format string, optionally
     * followed by a single digit giving the minimum width.
     */
    private static String formatWith(boolean useDefaultLocale, Locale locale, String format, Object[] args) {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = null;
        Character zeroDigit = null;

        final int length = format.length();
        // Every argument needs at least its conversion character, so the format string can't be
        // shorter than the argument array.
        assert length >= args.length;
        int pos = 0;
        for (int argNumber = 0; argNumber < args.length; argNumber++, pos++) {
            Object arg = args[argNumber];
            char conversion = format.charAt(pos);
            int index = -1;
            // Takes an optional width digit. For example, with "d3x" and two arguments, 'd' gets
            // width 3, pos moves to the '3', and the loop's pos++ lands on 'x'.
            if (pos + 1 < length && isAsciiDigit(format.charAt(pos + 1))) {
                index = format.charAt(++pos) - '0';
            }
            if (arg == null) {
                // A null argument prints "null", or "NULL" under X, without padding.
                builder.append(conversion == hexUpperConversion ? "NULL" : "null");
                continue;
            }

            switch (conversion) {
                case hexUpperConversion:
                case hexLowerConversion:
                    // Hex output always uses ASCII '0' for padding and digits, whatever the
                    // locale.
                    appendInteger(useDefaultLocale, locale, builder, arg, conversion, '0', index);
                    break;
                case charConversion:
                    appendCharacter(builder, arg, conversion);
                    break;
                case decimalConversion:
                    // The Formatter writes into the same builder, and its locale fixes the zero
                    // digit, which is looked up once and then reused for later d arguments.
                    formatter = formatterFor(formatter, useDefaultLocale, locale, builder);
                    zeroDigit = zeroDigitOf(zeroDigit, formatter);
                    appendInteger(useDefaultLocale, locale, builder, arg, conversion, zeroDigit, index);
                    break;
                case stringConversion:
                    if (arg instanceof Formattable) {
                        formatter = formatterFor(formatter, useDefaultLocale, locale, builder);
                        ((Formattable) arg).formatTo(formatter, 0, -1, -1);
                    } else {
                        builder.append(arg);
                    }
                    break;
                default:
                    // Any character other than the five supported conversions ends formatting with
                    // an error.
                    throw VMError.shouldNotReachHere("Illegal modifier at index " + pos + " in " + format);
            }
        }
        return builder.toString();
    }

    private static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static void appendInteger(boolean useDefaultLocale, Locale locale, StringBuilder builder, Object value, char conversion, char zero, int width) {
        String digits;
        final boolean hex = conversion == hexLowerConversion || conversion == hexUpperConversion;
        final boolean upper = conversion == hexUpperConversion;

        if (value instanceof BigInteger big) {
            if (hex) {
                digits = big.toString(16);
            } else {
                digits = big.toString();
            }
        } else {
            long l;
            if (value instanceof Byte) {
                // For hex, a negative value is shifted into its unsigned range, so (byte) -1
                // becomes 255 and prints "ff".
                l = (byte) value;
                if (l < 0 && hex) {
                    l += 0x1_00;
                }
            } else if (value instanceof Short) {
                l = (short) value;
                if (l < 0 && hex) {
                    l += 0x1_0000;
                }
            } else if (value instanceof Integer) {
                l = (int) value;
                if (l < 0 && hex) {
                    l += 0x1_0000_0000L;
                }
            } else if (value instanceof Long) {
                // No shift is needed here, because Long.toHexString already prints a negative long
                // as unsigned, for example -1 as sixteen f's.
                l = (long) value;
            } else {
                throw new IllegalFormatConversionException(conversion, value.getClass());
            }
            if (hex) {
                digits = Long.toHexString(l);
            } else {
                digits = Long.toString(l);
            }
        }

        // Padding goes after the sign, so -5 with width 3 prints "-05"; the width counts the sign
        // and also the hex digits.
        if (digits.startsWith("-")) {
            builder.append('-');
            digits = digits.substring(1);
            width--;
        }
        // A width of -1 means no width digit was given, so no padding is added.
        if (width >= 0) {
            for (int length = digits.length(); length < width; length++) {
                builder.append(zero);
            }
        }
        if (upper) {
            // Only hex letters change; upper-casing happens after padding, and the padding
            // characters are digits that this step leaves alone.
            digits = digits.toUpperCase(useDefaultLocale ? Locale.getDefault(Locale.Category.FORMAT) : locale);
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // Shifts each ASCII digit to the same offset from the locale's zero digit, while hex
            // letters pass through unchanged; with zero '0', nothing changes.
            builder.append(isAsciiDigit(c) ? (char) (c - '0' + zero) : c);
        }
    }

    private static void appendCharacter(StringBuilder builder, Object value, Character conversion) {
        String s;
        if (value instanceof Character) {
            s = ((Character) value).toString();
        } else {
            int code;
            if (value instanceof Byte) {
                code = (byte) value;
            } else if (value instanceof Short) {
                code = (short) value;
            } else if (value instanceof Integer) {
                code = (int) value;
            } else {
                throw new IllegalFormatConversionException(conversion, value.getClass());
            }
            // Negative Byte or Short values and anything above U+10FFFF are rejected; a
            // supplementary code point such as 0x1F600 becomes a surrogate pair.
            if (!Character.isValidCodePoint(code)) {
                throw new IllegalFormatCodePointException(code);
            }
            s = new String(Character.toChars(code));
        }
        builder.append(s);
    }

    /**
     * Returns the existing Formatter if there is one, so that every Formattable and every
     * zero-digit lookup in one call shares a single Formatter bound to the builder.
     */
    private static Formatter formatterFor(Formatter formatter, boolean useDefaultLocale, Locale locale, Appendable appendable) {
        if (formatter != null) {
            return formatter;
        }
        if (useDefaultLocale) {
            return new Formatter(appendable);
        } else {
            return new Formatter(appendable, locale);
        }
    }

    private static Character zeroDigitOf(Character zeroDigit, Formatter formatter) {
        if (zeroDigit != null) {
            return zeroDigit;
        } else {
            return zeroDigitFor(formatter.locale());
        }
    }

    /**
     * Returns '0' for a null locale and for any locale not found in the build-time map.
     */
    static Character zeroDigitFor(Locale locale) {
        if (locale == null) {
            return '0';
        }
        var z = StringFormatter.getSingleton().localeZeroDigits.get(locale);
        if (z == null) {
            return '0';
        } else {
            return z;
        }
    }
}
