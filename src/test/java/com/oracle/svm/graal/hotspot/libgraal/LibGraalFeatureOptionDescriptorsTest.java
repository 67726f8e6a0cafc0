/*
 * Checks an option descriptor table that holds one entry, CrashAtIsFatal. A lookup by exact name
 * returns its descriptor with its type, value class and help text, and the iterator returns that
 * one descriptor and then throws.
 */
package com.oracle.svm.graal.hotspot.libgraal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionType;

class LibGraalFeatureOptionDescriptorsTest {

    @Test
    void looksUpTheOneOptionByExactName() {
        LibGraalFeature_OptionDescriptors table = new LibGraalFeature_OptionDescriptors();
        OptionDescriptor d = table.get("CrashAtIsFatal");
        assertEquals("CrashAtIsFatal", d.getName());
        assertEquals(OptionType.Debug, d.getOptionType());
        assertEquals(Boolean.class, d.getOptionValueType());
        assertTrue(d.getHelp().startsWith("Converts an exception triggered by the CrashAt option"));
        // Lookup is case-sensitive: with a lower-case first letter it returns null.
        assertNull(table.get("crashAtIsFatal"));
        assertNull(table.get("Unknown"));
    }

    @Test
    void iteratorYieldsTheDescriptorThenThrows() {
        Iterator<OptionDescriptor> it = new LibGraalFeature_OptionDescriptors().iterator();
        assertTrue(it.hasNext());
        assertEquals("CrashAtIsFatal", it.next().getName());
        // hasNext turns false after the single entry, and a further next throws
        // NoSuchElementException, as the Iterator contract requires.
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
    }
}
