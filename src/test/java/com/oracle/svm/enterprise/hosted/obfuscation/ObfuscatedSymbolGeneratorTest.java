/*
 * Draws 703 names from a fresh generator (26 one-letter names, 676 two-letter names and one more)
 * and checks the boundaries. These are a and z, then aa, then ba at index 52, which shows the
 * first letter changes slowest, then zz at index 701, and aaa last.
 */
package com.oracle.svm.enterprise.hosted.obfuscation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObfuscatedSymbolGeneratorTest {
    @Test
    void countsThroughTheNamesByLengthThenAlphabetically() {
        ObfuscatedSymbolGenerator generator = new ObfuscatedSymbolGenerator();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 26 + 26 * 26 + 1; i++) {
            names.add(generator.generateSymbol());
        }
        assertEquals("a", names.get(0));
        assertEquals("z", names.get(25));
        assertEquals("aa", names.get(26));
        assertEquals("ba", names.get(26 + 26));
        assertEquals("zz", names.get(26 + 26 * 26 - 1));
        assertEquals("aaa", names.getLast());
    }
}
