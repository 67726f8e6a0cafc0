/*
 * Checks the enterprise option table and the update hooks of some options. Each descriptor must
 * carry the very key object stored in a static field of the same name on one of four holder
 * classes. Turning G1 on or off, and turning the GraalOS option on, must leave the expected values
 * in a fresh option map.
 */
package com.oracle.svm.enterprise.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import com.oracle.graal.pointsto.options.PointsToOptionValues;
import com.oracle.svm.core.SubstrateControlFlowIntegrity.CFIOptions;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.option.LocatableMultiOptionValue;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.NativeImageOptions;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionKey;

/** The enterprise options as their table names them, and the settings that some of them imply. */
class EnterpriseOptionsTest {

    /**
     * Searches the four holders in order and returns the value of the first field with that name,
     * or null if none has it. field.get(null) works only for static fields that the test can
     * access.
     */
    private static Object holderValue(String name) throws IllegalAccessException {
        for (Class<?> holder : List.of(EnterpriseOptions.class, EnterpriseOptions.ExperimentalOptions.class, EnterpriseOptions.EngineCacheOptions.class, PointsToOptionValues.class)) {
            for (Field field : holder.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field.get(null);
                }
            }
        }
        return null;
    }

    @Test
    void tableNamesTheKeysOfItsHolders() throws IllegalAccessException {
        SvmOptionDescriptors table = new SvmOptionDescriptors();
        int count = 0;
        for (OptionDescriptor descriptor : table) {
            assertNotNull(descriptor);
            // This compares identity, not equality: the descriptor must hand out the same key
            // object that the holder field holds, and the option name is the failure message.
            assertSame(holderValue(descriptor.getName()), descriptor.getOptionKey(), descriptor.getName());
            count++;
        }
        // The table has exactly 22 entries, so adding or removing an option means updating this
        // count.
        assertEquals(22, count);
        // Lookup by name reaches both the nested experimental holder and the points-to holder.
        assertSame(EnterpriseOptions.ExperimentalOptions.UseStringInlining, table.get("UseStringInlining").getOptionKey());
        assertSame(PointsToOptionValues.InspectGraphs, table.get("InspectGraphs").getOptionKey());
    }

    @Test
    void g1SwitchesTheOtherCollectorsOff() {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // The update itself writes the side effects into an empty map: the serial and epsilon
        // collectors off and isolates on.
        EnterpriseOptions.UseG1GC.update(values, true);
        assertEquals(false, values.get(SubstrateOptions.UseSerialGC));
        assertEquals(false, values.get(SubstrateOptions.UseEpsilonGC));
        assertEquals(true, values.get(SubstrateOptions.SpawnIsolates));
    }

    /** -H:-UseG1GC before any collector was chosen leaves the collectors alone. */
    @Test
    void switchingG1OffBeforeAnyCollectorIsChosenChangesNothing() {
        // An empty map means that no collector was chosen beforehand.
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        EnterpriseCoreOptions.G1GcOptions.UseG1GC.update(values, false);
        // Two UseG1GC keys from different holders are both switched off, and neither may record a
        // set of supported collectors.
        SubstrateEnterpriseOptions.DeprecatedOptions.UseG1GC.update(values, false);
        assertFalse(values.containsKey(SubstrateOptions.SupportedGCs));
    }

    @Test
    void graalOSPointsTheGlibcFoldersAtTheChosenLibC() {
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        // Both maps start with hardware CFI set, so the only difference between the passing and
        // the failing update is the library path.
        values.put(ControlFlowOptions.ControlFlowIntegrityOptions.CFI, CFIOptions.HW);
        // Two library folders joined by ':', one named exactly glibc and one whose name only
        // contains it.
        LocatableMultiOptionValue.Paths paths = LocatableMultiOptionValue.Paths.buildWithCustomDelimiter(":");
        paths.valueUpdate(Path.of("/opt/lib/glibc"));
        paths.valueUpdate(Path.of("/opt/lib/myglibc"));
        values.put(SubstrateOptions.CLibraryPath, paths);
        // The update may change this system property. It is saved here and restored in the finally
        // block, or cleared if it was unset, so that other tests see the old state.
        String hostLibC = System.getProperty("substratevm.HostLibC");
        EconomicMap<OptionKey<?>, Object> withoutLibraries = EconomicMap.create();
        withoutLibraries.put(ControlFlowOptions.ControlFlowIntegrityOptions.CFI, CFIOptions.HW);
        try {
            EnterpriseOptions.GraalOS.update(values, true);
            // Without any C library path, the same update throws a user error.
            assertThrows(UserError.UserException.class, () -> EnterpriseOptions.GraalOS.update(withoutLibraries, true));
        } finally {
            if (hostLibC == null) {
                System.clearProperty("substratevm.HostLibC");
            } else {
                System.setProperty("substratevm.HostLibC", hostLibC);
            }
        }
        assertEquals("musl", values.get(SubstrateOptions.UseLibC));
        LocatableMultiOptionValue<?> rewritten = (LocatableMultiOptionValue<?>) values.get(SubstrateOptions.CLibraryPath);
        // Only the folder named glibc becomes musl, while myglibc keeps its name, so whole folder
        // names are compared rather than substrings. Order and the ':' delimiter are preserved.
        assertEquals(List.of(Path.of("/opt/lib/musl"), Path.of("/opt/lib/myglibc")), rewritten.values());
        assertEquals(":", rewritten.getDelimiter());
        assertEquals(true, values.get(NativeImageOptions.ReportUnsupportedElementsAtRuntime));
    }
}
