package com.oracle.svm.enterprise.core.stringformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.IllegalFormatCodePointException;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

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
        StringFormatter.getSingleton().localeZeroDigits.put(ARABIC, '\u0660');
    }

    @Test
    void formatsEachConversionWithItsWidth() {
        assertEquals("0-500ffFFAs NULL", StringFormatter.format(Locale.ROOT, "d3x4Xcs", new Object[]{-5, (byte) -1, 255, 65, "s"}) + " " +
                        StringFormatter.format(Locale.ROOT, "X", new Object[]{null}));
        assertEquals("\u0661\u0662", StringFormatter.format(ARABIC, "d", new Object[]{12}));
    }

    @Test
    void rejectsArgumentsTheConversionCannotTake() {
        assertThrows(IllegalFormatCodePointException.class, () -> StringFormatter.format(Locale.ROOT, "c", new Object[]{-1}));
        assertThrows(IllegalFormatConversionException.class, () -> StringFormatter.format(Locale.ROOT, "x", new Object[]{1.5}));
    }
}
