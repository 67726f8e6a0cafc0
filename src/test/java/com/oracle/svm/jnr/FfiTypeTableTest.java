/*
 * Checks the type table against fixed sizes and alignments: a 4-byte int and 8-byte long long,
 * address and size_t. The second test feeds the table the feature builds in beforeAnalysis to the
 * substrate runtime and resolves an alias through that runtime.
 */
package com.oracle.svm.jnr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.Test;

import com.oracle.svm.jnr.ffi.FfiRegistry;
import com.oracle.svm.jnr.ffi.SubstrateRuntime;

import jnr.ffi.NativeType;
import jnr.ffi.TypeAlias;
import jnr.ffi.provider.BadType;

class FfiTypeTableTest {

    @Test
    void sizesAndAlignmentsComeFromJffi() {
        FfiTypeTable table = new FfiTypeTable();
        assertEquals(4, table.nativeTypes.get(NativeType.SINT).size());
        assertEquals(8, table.nativeTypes.get(NativeType.SLONGLONG).size());
        assertEquals(8, table.nativeTypes.get(NativeType.ADDRESS).alignment());
        assertEquals(NativeType.ULONGLONG, table.nativeTypes.get(NativeType.ULONGLONG).getNativeType());
        // STRUCT has no fixed size, so the table holds a BadType for it instead of a sized type.
        assertInstanceOf(BadType.class, table.nativeTypes.get(NativeType.STRUCT));
        assertEquals(8, table.aliasTypes.get(TypeAlias.size_t).size());
        assertEquals(4, table.aliasTypes.get(TypeAlias.pid_t).size());
    }

    @Test
    void theRuntimeFindsAliasesInTheTableTheFeatureStores() {
        ImageSingletons.clear();
        // A fresh FfiRegistry is installed after clearing so that beforeAnalysis finds a registry
        // and no state left from another test.
        ImageSingletons.add(FfiRegistry.class, new FfiRegistry());
        new JnrFeature().beforeAnalysis(null);
        // off_t resolves to 8 bytes only if the runtime reads the table that beforeAnalysis
        // stored.
        assertEquals(8, SubstrateRuntime.getInstance().findType(TypeAlias.off_t).size());
        ImageSingletons.clear();
    }
}
