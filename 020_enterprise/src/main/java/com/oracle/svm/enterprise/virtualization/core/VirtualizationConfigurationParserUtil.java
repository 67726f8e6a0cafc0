/*
 * Static helpers that turn values from a parsed JSON virtualization configuration into typed Java
 * values. They throw a JsonParserException on a wrong type and abort with a user error on a
 * missing target option or a malformed size.
 */
package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.util.UserError;

import java.util.List;
import java.util.Locale;

import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

public class VirtualizationConfigurationParserUtil {
    public static void throwTargetSpecificOptionMissing(String option) {
        throw UserError.abort("Missing required target-specific option '%s'.", option);
    }

    public static String asString(Object value, String name) {
        if (value instanceof String str) {
            return str;
        } else {
            throw new JsonParserException("Invalid string value \"" + value + "\" for element '" + name + "'");
        }
    }

    /**
     * Parses a size such as "120M". Whitespace is removed and letters are upper-cased, the leading
     * digits give the number, and the next letter picks a power of 1024 from "BKMGTPEZY", so 120M
     * gives 120 × 1024² = 125829120. Characters after that letter are not inspected, and a decimal
     * point ends the digits.
     */
    public static long asBytesSize(Object value, String key) {
        String input = asString(value, key);
        String cleanInput = input.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        String unitsList = "BKMGTPEZY";

        int firstNonDigitIndex = 0;
        for (; firstNonDigitIndex < cleanInput.length(); firstNonDigitIndex++) {
            if (!Character.isDigit(cleanInput.charAt(firstNonDigitIndex))) {
                break;
            }
        }

        // Rejects input with no leading digits or with nothing after them, such as "M" or "120".
        if (firstNonDigitIndex == 0 || firstNonDigitIndex == cleanInput.length()) {
            throwInvalidBytesSize(key, cleanInput);
        }

        double number = Double.parseDouble(cleanInput.substring(0, firstNonDigitIndex));

        char unitPrefix = cleanInput.charAt(firstNonDigitIndex);
        int unitExponent = unitsList.indexOf(unitPrefix);
        if (unitExponent == -1) {
            throwInvalidBytesSize(key, cleanInput);
        }

        int multiplier = 1024;
        // A product beyond the long range becomes Long.MAX_VALUE by Java's double-to-long
        // conversion.
        return (long) (number * Math.pow(multiplier, unitExponent));
    }

    private static void throwInvalidBytesSize(String key, String value) {
        throw UserError.abort("Invalid bytes size \"%s\"): %s%n" +
                        "Expected format: <file_system_size_number> <unit_letter>. Example: 120M, 1G", key, value);
    }

    /**
     * The cast checks only that the value is a List, not the types of its elements; asMap does the
     * same for EconomicMap.
     */
    public static List<Object> asList(Object value, String name) {
        if (value instanceof List<?>) {
            return (List<Object>) value;
        }
        throw new JsonParserException(name);
    }

    public static EconomicMap<String, Object> asMap(Object value, String name) {
        if (value instanceof EconomicMap<?, ?>) {
            return (EconomicMap<String, Object>) value;
        }
        throw new JsonParserException(name);
    }
}
