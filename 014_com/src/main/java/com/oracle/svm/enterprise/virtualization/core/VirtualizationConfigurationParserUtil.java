package com.oracle.svm.enterprise.virtualization.core;

import com.oracle.svm.core.util.UserError;

import java.util.List;
import java.util.Locale;

import jdk.graal.compiler.util.json.JsonParserException;

import org.graalvm.collections.EconomicMap;

public class VirtualizationConfigurationParserUtil {
    public static void throwTargetSpecificOptionMissing(String name) {
        throw UserError.abort("Missing required target-specific option '%s'.", name);
    }

    /**
     * Rejects null and non-string JSON values, such as numbers or booleans, with the property name
     * in the message.
     */
    public static String asString(Object value, String propertyName) {
        if (value instanceof String) {
            return (String) value;
        }
        throw new JsonParserException("Invalid string value \"" + value + "\" for element '" + propertyName + "'");
    }

    /**
     * Only the leading run of digits is read, so a fraction like "1.5G" is rejected because '.' is
     * not one of the unit letters. A unit letter is required: "120" alone aborts because i reaches
     * the end of the string. Characters after the unit letter are ignored, so "1KB" and "1Kxyz"
     * both parse as 1024. Example: "120M" gives 120 * 1024^2 = 125829120.
     */
    public static long asBytesSize(Object value, String propertyName) {
        String stringVal = asString(value, propertyName);

        // We drop any whitespaces and uppercase; only the first letter after the digits selects
        // the unit, so the multiplication exponent is equal to the units index in the string
        // (example: M is the third element of the units string.)
        // This implementation allows the user to specify values like 1k/1K, 1KB/1kb...
        stringVal = stringVal.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        String units = "BKMGTPEZY";
        int i = 0;
        while (i < stringVal.length() && Character.isDigit(stringVal.charAt(i))) {
            i++;
        }
        // i == 0 means there is no leading digit, and i == length means there is no unit letter.
        // Both checks also stop charAt(i) below from going out of range.
        if (i == 0 || i == stringVal.length()) {
            throwInvalidBytesSize(propertyName, stringVal);
        }

        // Parsing as double avoids a NumberFormatException on very long digit strings. The cast to
        // long then saturates at Long.MAX_VALUE, for example for sizes in E, Z or Y that are too
        // large.
        double base = Double.parseDouble(stringVal.substring(0, i));
        int power = units.indexOf(stringVal.charAt(i));
        if (power == -1) {
            throwInvalidBytesSize(propertyName, stringVal);
        }
        int factor = 1024;
        return (long) (base * Math.pow(factor, power));
    }

    private static void throwInvalidBytesSize(String propertyName, String value) {
        throw UserError.abort("Invalid bytes size \"%s\"): %s%nExpected format: <file_system_size_number> <unit_letter>. Example: 120M, 1G", propertyName, value);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object data, String errorMessage) {
        if (data instanceof List) {
            return (List<Object>) data;
        }
        throw new JsonParserException(errorMessage);
    }

    @SuppressWarnings("unchecked")
    public static EconomicMap<String, Object> asMap(Object data, String errorMessage) {
        if (data instanceof EconomicMap) {
            return (EconomicMap<String, Object>) data;
        }
        throw new JsonParserException(errorMessage);
    }

}
