/*
 * Checks that remap turns a name under the second prefix into one under the first, and returns
 * empty when the result fails the filters or the prefix does not match.
 */
package com.oracle.svm.enterprise.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PrefixRemapperTest {

    @Test
    void remapsSourcePrefixWithinFilters() {
        PrefixRemapper remapper = new PrefixRemapper("com.shaded", "org.lib", List.of("com.shaded.**"), List.of("com.shaded.*.impl.*"));
        assertEquals(Optional.of("com.shaded.io.Reader"), remapper.remap("org.lib.io.Reader"));
        // This maps to com.shaded.io.impl.Buffer, where each single star of the exclude pattern
        // matches one segment, so the result is dropped.
        assertEquals(Optional.empty(), remapper.remap("org.lib.io.impl.Buffer"));
        assertEquals(Optional.empty(), remapper.remap("org.other.Reader"));
    }
}
