/*
 * Supplies the foreign-call descriptors that compiled code uses for raw array copies, together
 * with the uninterruptible stub methods those descriptors resolve to. Each descriptor is looked up
 * by a string that must match the name of one of the private stub methods below. The two lookup
 * methods choose a descriptor by the disjoint flag alone. Primitive stubs forward to
 * RawMemoryCopyNode and reference stubs to ObjectArrayCopyNode; true means the ranges do not
 * overlap, and false means they may.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.word.Word;
import org.graalvm.word.LocationIdentity;

class ArrayCopyDescriptors implements ForeignCallDescriptors {

    private static final SubstrateForeignCallDescriptor primitiveDisjointDescriptor = findDescriptor("copyPrimitiveDisjoint");
    private static final SubstrateForeignCallDescriptor primitiveConjointDescriptor = findDescriptor("copyPrimitiveConjoint");
    private static final SubstrateForeignCallDescriptor referenceDisjointDescriptor = findDescriptor("copyReferencesDisjoint");
    private static final SubstrateForeignCallDescriptor referenceConjointDescriptor = findDescriptor("copyReferencesConjoint");

    /**
     * Holds the same four descriptors as the fields above, primitives before references and
     * disjoint before conjoint within each pair.
     */
    static final SubstrateForeignCallDescriptor[] allDescriptors = {
                    primitiveDisjointDescriptor,
                    primitiveConjointDescriptor,
                    referenceDisjointDescriptor,
                    referenceConjointDescriptor,
    };

    private static SubstrateForeignCallDescriptor findDescriptor(String name) {
        // Every descriptor is created with LocationIdentity.any(), meaning the call may write any
        // memory; the assertions in the lookup methods hold callers to that same identity.
        return SnippetRuntime.findForeignCall(ArrayCopyDescriptors.class, name, false, LocationIdentity.any());
    }

    @Override
    public ForeignCallDescriptor primitiveCopyDescriptor(boolean disjoint, LocationIdentity identity) {
        // Only the any-location identity is accepted, matching how the descriptors were created;
        // since the element kind is not a parameter, one pair of stubs serves every primitive
        // array.
        assert identity != null && identity.isAny();
        return disjoint ? primitiveDisjointDescriptor : primitiveConjointDescriptor;
    }

    @Override
    public ForeignCallDescriptor objectCopyDescriptor(boolean disjoint, LocationIdentity identity) {
        assert identity != null && identity.isAny();
        return disjoint ? referenceDisjointDescriptor : referenceConjointDescriptor;
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void copyPrimitiveDisjoint(Word src, Word dst, Word len) {
        // The copy uses JavaKind.Byte whatever the array's element kind, and true selects the
        // disjoint path, which assumes source and destination do not overlap.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, true, src, dst, len);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void copyPrimitiveConjoint(Word src, Word dst, Word len) {
        // false selects the conjoint path, which must stay correct when the two ranges overlap.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, false, src, dst, len);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void copyReferencesDisjoint(Object src, long srcOffset, Object dst, long dstOffset, int length) {
        // Reference copies go through the ObjectArrayCopyNode intrinsic rather than a byte copy;
        // the int length widens to the intrinsic's long parameter.
        ObjectArrayCopyNode.copyRawObjects(true, src, srcOffset, dst, dstOffset, length);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void copyReferencesConjoint(Object src, long srcOffset, Object dst, long dstOffset, int length) {
        ObjectArrayCopyNode.copyRawObjects(false, src, srcOffset, dst, dstOffset, length);
    }
}
