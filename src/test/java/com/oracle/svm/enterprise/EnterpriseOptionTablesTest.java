/*
 * Walks three option descriptor tables. For each descriptor, it checks that looking up its name
 * returns a descriptor with that name, and that its default is null or an instance of its value
 * type. It then checks that each table has at least one option and that an unknown name returns
 * null.
 */
package com.oracle.svm.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.core.monitor.ThinLockOptions_OptionDescriptors;
import com.oracle.svm.enterprise.hosted.sbom.SBOMFeature_Options_OptionDescriptors;
import com.oracle.svm.enterprise.jitprofiling.vtune.VTuneOptions_OptionDescriptors;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;

/** The option tables of 014: each option is found by its name, with a default of its declared type. */
class EnterpriseOptionTablesTest {
    @Test
    void everyListedOptionIsFoundByNameWithADefaultOfItsType() {
        // The explicit type argument lets one list hold tables of different classes as
        // OptionDescriptors.
        for (OptionDescriptors table : List.<OptionDescriptors> of(new ThinLockOptions_OptionDescriptors(), new VTuneOptions_OptionDescriptors(), new SBOMFeature_Options_OptionDescriptors())) {
            int count = 0;
            for (OptionDescriptor descriptor : table) {
                count++;
                assertEquals(descriptor.getName(), table.get(descriptor.getName()).getName());
                Object defaultValue = descriptor.getOptionKey().getDefaultValue();
                // A null default passes; otherwise isInstance requires the default's class to fit
                // the declared value type.
                assertTrue(defaultValue == null || descriptor.getOptionValueType().isInstance(defaultValue), descriptor.getName());
            }
            // Without this count check, an empty table would pass the loop without checking
            // anything.
            assertTrue(count > 0, table.getClass().getSimpleName());
            assertNull(table.get("NoSuchOption"));
        }
    }
}
