/*
 * Checks three option tables against their holder classes. Each iterated descriptor must be found
 * by name, and its option key must be the same object held in the holder's static field of that
 * name. Its default must also fit its value type. Each table must yield exactly the expected
 * number of descriptors, after which the iterator must be exhausted.
 */
package com.oracle.svm.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.core.sboutlining.SBOutliningOptionFlags;
import com.oracle.svm.enterprise.core.sboutlining.SboOutliningOptions;
import com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningFeature;
import com.oracle.svm.enterprise.hosted.objectinlining.ObjectInliningOptionDescriptors;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptionDescriptors;
import com.oracle.svm.enterprise.virtualization.core.VirtualizationOptions;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;

/** Each option table of part 008 names the options of its holder class, by lookup and by iteration alike. */
class OptionTablesTest {
    /**
     * count is the exact number of descriptors expected, so iterating one more or one fewer fails.
     */
    private static void check(OptionDescriptors table, Class<?> holder, int count) throws ReflectiveOperationException {
        Iterator<OptionDescriptor> it = table.iterator();
        int n = 0;
        while (it.hasNext()) {
            OptionDescriptor descriptor = it.next();
            n++;
            OptionDescriptor looked = table.get(descriptor.getName());
            assertEquals(descriptor.getName(), looked.getName());
            // The holder must declare a field named exactly like the option. setAccessible opens
            // private fields, and get(null) works only when the field is static.
            Field field = holder.getDeclaredField(descriptor.getName());
            field.setAccessible(true);
            // assertSame compares identity, so an equal but separate key object fails.
            assertSame(field.get(null), descriptor.getOptionKey(), descriptor.getName());
            assertSame(descriptor.getOptionKey(), looked.getOptionKey());
            Object defaultValue = descriptor.getOptionKey().getDefaultValue();
            assertTrue(defaultValue == null || descriptor.getOptionValueType().isInstance(defaultValue), descriptor.getName());
        }
        assertEquals(count, n);
        // Once the last descriptor is taken, hasNext must be false and next must throw
        // NoSuchElementException, as the Iterator contract requires.
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        assertNull(table.get("NoSuchOption"));
    }

    @Test
    void tablesMatchTheirHolders() throws ReflectiveOperationException {
        // The expected counts are 1, 2 and 6 options for the three tables.
        check(new VirtualizationOptionDescriptors(), VirtualizationOptions.class, 1);
        check(new ObjectInliningOptionDescriptors(), ObjectInliningFeature.ObjectInliningOptions.class, 2);
        check(new SboOutliningOptions(), SBOutliningOptionFlags.class, 6);
    }
}
