/*
 * Checks the types of values produced by the JSON parser, returning them cast or failing. Type
 * mismatches throw JSONParserException, while missing target options and malformed sizes abort
 * through UserError. asBytesSize turns sizes such as "120M" into byte counts using powers of 1024.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.util.UserError;

import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.util.json.JSONParserException;

public class VirtualizationConfigurationParserUtil {

    public static void throwTargetSpecificOptionMissing(String optionName) {
        throw UserError.abort("Missing required target-specific option '%s'.", optionName);
    }

    /**
     * A null or non-string value fails, and the message shows it, e.g. "null".
     */
    public static String asString(Object o, String element) {
        if (o instanceof String) {
            return (String) o;
        } else {
            throw new JSONParserException("Invalid string value \"" + o + "\" for element '" + element + "'");
        }
    }

    /**
     * Whitespace is removed and the text is upper-cased first. For example, " 120 m" becomes
     * "120M": index stops at 3, scalar is 120, unitPow is 2, giving 120×1024² = 125829120 bytes.
     * "512B" has unit index 0, giving 512. "1.5G" fails because only digits may precede the unit
     * letter. Only the single character after the digits is read. A result too large for long
     * saturates at Long.MAX_VALUE through the double-to-long cast.
     */
    public static long asBytesSize(Object o, String element) {
        String s = asString(o, element).replaceAll("\\s+", "").toUpperCase();
        String units = "BKMGTPEZY";
        int index = 0;
        while (index < s.length() && Character.isDigit(s.charAt(index))) {
            index += 1;
        }
        // index 0 means there are no leading digits; index equal to the length means there is no
        // unit letter, as in "100".
        if (index == 0 || index == s.length()) {
            throwInvalidBytesSize(element, s);
        }
        double scalar = Double.parseDouble(s.substring(0, index));
        int unitPow = units.indexOf(s.charAt(index));
        if (unitPow == -1) {
            throwInvalidBytesSize(element, s);
        }
        int base = 1024;
        return (long) (scalar * Math.pow(base, unitPow));
    }

    private static void throwInvalidBytesSize(String element, String s) {
        throw UserError.abort("Invalid bytes size \"%s\"): %s%nExpected format: <file_system_size_number> <unit_letter>. Example: 120M, 1G", element, s);
    }

    /**
     * Unchecked cast; the element types are not checked here and are validated by callers as they
     * read each element.
     */
    public static List<Object> asList(Object o, String message) {
        if (o instanceof List) {
            return (List<Object>) o;
        } else {
            throw new JSONParserException(message);
        }
    }

    public static EconomicMap<String, Object> asMap(Object o, String message) {
        if (o instanceof EconomicMap) {
            return (EconomicMap<String, Object>) o;
        } else {
            throw new JSONParserException(message);
        }
    }
}
