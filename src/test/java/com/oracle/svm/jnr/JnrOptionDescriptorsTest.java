/*
 * Checks the generated option descriptor table: lookup by exact name, the option's value type and
 * key, and an iterator that yields exactly one descriptor and then throws.
 */
package com.oracle.svm.jnr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import jdk.graal.compiler.options.OptionDescriptor;

class JnrOptionDescriptorsTest {

    @Test
    void theTableHoldsTheInterfacesOption() {
        JnrOptionDescriptors table = new JnrOptionDescriptors();
        OptionDescriptor descriptor = table.get("InterfacesForJNR");
        assertEquals(String[].class, descriptor.getOptionValueType());
        assertSame(JnrFeature.JnrOptions.InterfacesForJNR, descriptor.getOptionKey());
        // Name lookup is case-sensitive, so a lower-case first letter finds nothing.
        assertNull(table.get("interfacesForJNR"));

        Iterator<OptionDescriptor> all = table.iterator();
        assertEquals("InterfacesForJNR", all.next().getName());
        assertFalse(all.hasNext());
        // The exhausted iterator follows the Iterator contract and throws rather than returning
        // null.
        assertThrows(NoSuchElementException.class, all::next);
    }
}
