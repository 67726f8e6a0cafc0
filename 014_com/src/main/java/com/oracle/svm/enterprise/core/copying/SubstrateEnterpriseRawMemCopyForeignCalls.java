/*
 * Provides raw memory copy stubs: one pair copies primitive data and one pair copies object
 * references, each with a disjoint and a possibly overlapping variant. The four descriptors are
 * created once in static fields, all killing any location. The two lookup methods return one of
 * them according to the disjoint flag.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;
import org.graalvm.word.impl.Word;

@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
class SubstrateEnterpriseRawMemCopyForeignCalls implements RawMemCopyForeignCalls {

    /**
     * Each descriptor names a stub method below and is registered as killing any location, since a
     * raw copy is not tied to one array kind.
     */
    private static final SnippetRuntime.SubstrateForeignCallDescriptor COPY_PRIMITIVE_DISJOINT = findDescriptor("copyPrimitiveDisjoint");
    private static final SnippetRuntime.SubstrateForeignCallDescriptor COPY_PRIMITIVE_CONJOINT = findDescriptor("copyPrimitiveConjoint");
    private static final SnippetRuntime.SubstrateForeignCallDescriptor COPY_REFERENCES_DISJOINT = findDescriptor("copyReferencesDisjoint");
    private static final SnippetRuntime.SubstrateForeignCallDescriptor COPY_REFERENCES_CONJOINT = findDescriptor("copyReferencesConjoint");

    static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS = new SnippetRuntime.SubstrateForeignCallDescriptor[]{
                    COPY_PRIMITIVE_DISJOINT,
                    COPY_PRIMITIVE_CONJOINT,
                    COPY_REFERENCES_DISJOINT,
                    COPY_REFERENCES_CONJOINT
    };

    /**
     * Same construction as in the array-copy lookup, but with LocationIdentity.any() as the kill
     * set, so the compiler treats each call as possibly writing any memory.
     */
    private static SnippetRuntime.SubstrateForeignCallDescriptor findDescriptor(String name) {
        return SnippetRuntime.findForeignCall(SubstrateEnterpriseRawMemCopyForeignCalls.class, name, ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, LocationIdentity.any());
    }

    @Override
    public ForeignCallDescriptor lookupPrimitiveRawMemCopyDescriptor(boolean disjoint, LocationIdentity killedLocation) {
        // The asserted precondition is a non-null any location, matching the kill set the
        // descriptors were registered with; the flag then picks the disjoint or the conjoint stub.
        assert killedLocation != null && killedLocation.isAny();
        return disjoint ? COPY_PRIMITIVE_DISJOINT : COPY_PRIMITIVE_CONJOINT;
    }

    @Override
    public ForeignCallDescriptor lookupRawObjectMemCopyDescriptor(boolean disjoint, LocationIdentity killedLocation) {
        // Same precondition as the primitive lookup, here selecting between the two reference-copy
        // stubs.
        assert killedLocation != null && killedLocation.isAny();
        return disjoint ? COPY_REFERENCES_DISJOINT : COPY_REFERENCES_CONJOINT;
    }

    /**
     * Passes Byte as the element kind for every primitive payload, so this one stub serves all
     * primitive types; true marks the ranges as non-overlapping.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void copyPrimitiveDisjoint(Word sourceAddress, Word destinationAddress, Word size) {
        RawMemCopyNode.copyRawMemory(JavaKind.Byte, true, sourceAddress, destinationAddress, size);
    }

    /**
     * Same as the disjoint variant but passes false, for ranges that may overlap.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void copyPrimitiveConjoint(Word sourceAddress, Word destinationAddress, Word size) {
        RawMemCopyNode.copyRawMemory(JavaKind.Byte, false, sourceAddress, destinationAddress, size);
    }

    /**
     * Reference copies take the arrays and offsets rather than bare addresses, and go through
     * RawObjectMemCopyNode instead of RawMemCopyNode.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void copyReferencesDisjoint(Object fromArray, long fromOffset, Object toArray, long toOffset, int size) {
        RawObjectMemCopyNode.copyRawObjects(true, fromArray, fromOffset, toArray, toOffset, size);
    }

    /**
     * Conjoint counterpart of the reference copy, passing false for ranges that may overlap.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void copyReferencesConjoint(Object fromArray, long fromOffset, Object toArray, long toOffset, int size) {
        RawObjectMemCopyNode.copyRawObjects(false, fromArray, fromOffset, toArray, toOffset, size);
    }
}
