/*
 * Tests two separate pieces of the classfile support. The first test gives the attribute factory a
 * name it does not recognize and checks that the result is a DefaultAttribute holding the raw
 * bytes, the name index and a fixed reason, and that a null name throws. The second checks that
 * the feature's enabling condition is false until afterRegistration has run.
 */
package com.oracle.svm.jdktools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.Test;

import com.sun.tools.classfile.DefaultAttribute;

class AttributeFactoryTest {

    @Test
    void unknownNameKeepsTheRawBytes() throws Exception {
        byte[] data = {1, 2, 3};
        DefaultAttribute attribute = (DefaultAttribute) AttributeFactory.createAttribute("Vendor", null, 7, data);
        assertArrayEquals(data, attribute.info);
        assertEquals(7, attribute.attribute_name_index);
        assertEquals("unknown attribute", attribute.reason);
        // The null check covers the name only; the same constant pool, index and data as the
        // passing call are reused.
        assertThrows(NullPointerException.class, () -> AttributeFactory.createAttribute(null, null, 7, data));
    }

    @Test
    void substitutionsAreOnOnceTheFeatureIsRegistered() {
        // ImageSingletons is process-wide, so it is cleared before and after the test to keep
        // registrations from other tests out of the condition.
        ImageSingletons.clear();
        JdkClassfileFeature.FeatureEnabledCondition condition = new JdkClassfileFeature.FeatureEnabledCondition();
        assertFalse(condition.getAsBoolean());
        new JdkClassfileFeature().afterRegistration(null);
        assertTrue(condition.getAsBoolean());
        ImageSingletons.clear();
    }
}
