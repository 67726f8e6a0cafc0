/*
 * Checks the compact formatter, which takes a conversion string and an argument array. It also
 * checks the phase that parses a String.format pattern into that compact form plus a list of
 * specs. The formatter singleton is registered once for the class, with an extra zero digit for an
 * Arabic locale, so that locale digits can be checked.
 */
package com.oracle.svm.enterprise.core.stringformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.IllegalFormatCodePointException;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;

import jdk.graal.compiler.nodes.ValueNode;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StringFormatterTest {
    private static final Locale ARABIC = Locale.forLanguageTag("ar-EG");

    @BeforeAll
    static void registerSingleton() {
        if (!ImageSingletons.contains(StringFormatter.class)) {
            ImageSingletons.add(StringFormatter.class, new StringFormatter());
        }
        // Maps the locale to the Arabic-Indic zero U+0660, and digits are counted up from it, so
        // 12 prints as U+0661 U+0662.
        StringFormatter.getSingleton().localeZeroDigits.put(ARABIC, '\u0660');
    }

    @Test
    void formatsEachConversionWithItsWidth() {
        // Each letter is a conversion, and a number after it is a zero-padded width. So d3 of -5
        // gives -05, x4 of byte -1 gives 00ff, X of 255 gives FF, c of 65 gives A, and s gives s.
        // X of null gives NULL.
        assertEquals("-0500ffFFAs NULL", StringFormatter.format(Locale.ROOT, "d3x4Xcs", new Object[]{-5, (byte) -1, 255, 65, "s"}) + " " +
                        StringFormatter.format(Locale.ROOT, "X", new Object[]{null}));
        assertEquals("\u0661\u0662", StringFormatter.format(ARABIC, "d", new Object[]{12}));
    }

    @Test
    void rejectsArgumentsTheConversionCannotTake() {
        // A negative code point is rejected with the same exception String.format uses, and x
        // rejects a double.
        assertThrows(IllegalFormatCodePointException.class, () -> StringFormatter.format(Locale.ROOT, "c", new Object[]{-1}));
        assertThrows(IllegalFormatConversionException.class, () -> StringFormatter.format(Locale.ROOT, "x", new Object[]{1.5}));
    }

    @Test
    void parsedFormatFormatsAsStringFormat() {
        StringBuilder compact = new StringBuilder();
        // The array length is the number of argument nodes the pattern may use, and the compact
        // pattern is appended to the builder.
        List<FormatSpec> specs = StringFormatPhase.parse("%02d:%s%%", new ValueNode[2], compact);
        Object[] arguments = {5, "x"};
        // Each spec stands for either a literal string or an argument index, and the formatter's
        // arguments are built from them in spec order.
        Object[] formatterArguments = specs.stream().map(spec -> spec.literal != null ? spec.literal : arguments[spec.argIndex]).toArray();
        // For 5 and "x", the result must match String.format, which gives 05:x%.
        assertEquals(String.format("%02d:%s%%", 5, "x"), StringFormatter.format(Locale.ROOT, compact.toString(), formatterArguments));
        // Null is expected for a width without the zero flag, and for a pattern with more
        // specifiers than argument nodes.
        assertNull(StringFormatPhase.parse("%5d", new ValueNode[1], new StringBuilder()));
        assertNull(StringFormatPhase.parse("%s %s", new ValueNode[1], new StringBuilder()));
    }
}
