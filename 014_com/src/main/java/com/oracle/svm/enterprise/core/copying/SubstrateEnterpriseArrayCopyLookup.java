/*
 * Supplies the compiler with foreign-call descriptors for primitive array copies and implements
 * the sixteen stubs those descriptors name: one disjoint and one conjoint stub for each primitive
 * element kind from boolean to double. The static initializer builds the descriptors once and keys
 * them by element kind in two maps, index 0 for conjoint and index 1 for disjoint. It also
 * flattens them into FOREIGN_CALLS. At compile time lookupArraycopyDescriptor picks a map by the
 * disjoint flag and an entry by kind. At run time each stub tests for AVX and passes its raw
 * addresses to RawMemCopyNode, with or without that feature.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.cpufeature.RuntimeCPUFeatureCheck;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.graal.RuntimeCPUFeatureRegion;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayList;
import java.util.EnumMap;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopyLookup;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.word.LocationIdentity;
import org.graalvm.word.impl.Word;

/** A dedicated lookup implementation for arraycopy stubs using hardware-specific optimizations. */
class SubstrateEnterpriseArrayCopyLookup implements ArrayCopyLookup {

    /**
     * Every descriptor created by the static initializer: all conjoint ones first, then all
     * disjoint ones, each group in EnumMap key order, which is the ordinal order of JavaKind.
     */
    static final SnippetRuntime.SubstrateForeignCallDescriptor[] FOREIGN_CALLS;
    /**
     * Two maps from element kind to descriptor; index 0 holds the conjoint stubs and index 1 the
     * disjoint stubs, and lookupArraycopyDescriptor relies on that order through its disjoint ? 1
     * : 0 index.
     */
    static final EnumMap<JavaKind, SnippetRuntime.SubstrateForeignCallDescriptor>[] ARRAYCOPY_DESCRIPTORS;

    static {
        // Java does not allow creating an array of a generic type such as EnumMap<...>, so a raw
        // array is created here and filled with the two maps at the end of this block.
        ARRAYCOPY_DESCRIPTORS = new EnumMap[2];

        EnumMap<JavaKind, SnippetRuntime.SubstrateForeignCallDescriptor> disjointMap = new EnumMap<>(JavaKind.class);
        EnumMap<JavaKind, SnippetRuntime.SubstrateForeignCallDescriptor> conjointMap = new EnumMap<>(JavaKind.class);

        for (JavaKind kind : JavaKind.values()) {
            // Only kinds that have stubs below are registered: non-primitive kinds such as Object
            // fail the primitive test, and Void is excluded explicitly.
            if (!kind.isPrimitive() || kind == JavaKind.Void) {
                continue;
            }
            // The name is the kind's Java name plus a suffix and must match a stub method declared
            // below; for Int this yields "intConjointArraycopy" and "intDisjointArraycopy", so
            // renaming a stub means changing this pattern too.
            SnippetRuntime.SubstrateForeignCallDescriptor conjointCall = findDescriptor(kind.getJavaName() + "ConjointArraycopy", kind);
            SnippetRuntime.SubstrateForeignCallDescriptor disjointCall = findDescriptor(kind.getJavaName() + "DisjointArraycopy", kind);
            conjointMap.put(kind, conjointCall);
            disjointMap.put(kind, disjointCall);
        }

        // The order of addition fixes the order of FOREIGN_CALLS: conjoint descriptors before
        // disjoint ones.
        ArrayList<SnippetRuntime.SubstrateForeignCallDescriptor> descriptors = new ArrayList<>();
        descriptors.addAll(conjointMap.values());
        descriptors.addAll(disjointMap.values());
        FOREIGN_CALLS = descriptors.toArray(new SnippetRuntime.SubstrateForeignCallDescriptor[descriptors.size()]);
        ARRAYCOPY_DESCRIPTORS[0] = conjointMap;
        ARRAYCOPY_DESCRIPTORS[1] = disjointMap;
    }

    /**
     * Builds the descriptor for the named stub in this class, marked as having side effects and
     * recorded as writing only arrays of the given element kind rather than any memory.
     */
    private static SnippetRuntime.SubstrateForeignCallDescriptor findDescriptor(String name, JavaKind elementKind) {
        LocationIdentity killedLocation = NamedLocationIdentity.getArrayLocation(elementKind);
        return SnippetRuntime.findForeignCall(SubstrateEnterpriseArrayCopyLookup.class, name, ForeignCallDescriptor.CallSideEffect.HAS_SIDE_EFFECT, killedLocation);
    }

    @Override
    public ForeignCallDescriptor lookupArraycopyDescriptor(JavaKind kind, boolean aligned, boolean disjoint, boolean uninit, LocationIdentity killedLocation) {
        // Only primitive, initialized copies are served, and only when the kill location is
        // exactly the array location of the element kind, because that is the only kill location
        // the registered descriptors carry. Anything else, such as an Object copy or an uninit
        // copy, fails with an unsupported-feature error. The aligned flag plays no part in the
        // choice.
        if (!kind.isPrimitive() || uninit || !killedLocation.equals(NamedLocationIdentity.getArrayLocation(kind))) {
            throw VMError.unsupportedFeature("Fast ArrayCopy on " + kind + ", uninit " + uninit + ", killing " + killedLocation + " not supported yet.");
        }
        // The disjoint flag selects the map and the kind selects the stub; for example, kind Char
        // with disjoint false returns ARRAYCOPY_DESCRIPTORS[0].get(Char), the descriptor for
        // charConjointArraycopy.
        return ARRAYCOPY_DESCRIPTORS[disjoint ? 1 : 0].get(kind);
    }

    /**
     * Disjoint boolean stub, reached through the Boolean entry of the disjoint map. The true flag
     * passed to copyRawMemory marks source and destination as non-overlapping; the conjoint stubs
     * pass false.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void booleanDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        // The AVX check runs on each call at run time, so one image works on machines with and
        // without AVX. With AVX the copy is generated for that feature inside a feature region;
        // without it the plain variant runs.
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Boolean, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                // Leaving the region in finally closes it on every path out of the try, so the AVX
                // region never stays open after the copy.
                region.leave();
            }
        } else {
            // Fallback with no CPU feature argument, taken when AVX is not available.
            RawMemCopyNode.copyRawMemory(JavaKind.Boolean, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint boolean stub, reached through the Boolean entry of the conjoint map; it passes
     * false because source and destination may overlap.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void booleanConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Boolean, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Boolean, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Disjoint byte stub, with the same AVX dispatch and region handling as the boolean stubs,
     * passing Byte as element kind and true for non-overlapping ranges.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void byteDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Byte, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Byte, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint byte stub, the target of the conjoint map's Byte entry; it passes false because the
     * ranges may overlap.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void byteConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Byte, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Byte, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Disjoint short stub, the target of the disjoint map's Short entry; the element kind passed
     * to copyRawMemory matches the kind the descriptor was registered for.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void shortDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Short, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Short, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint short stub, passing false for possibly overlapping ranges.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void shortConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Short, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Short, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Disjoint char stub; Char and Short have the same width, yet each has its own stub because
     * their descriptors differ in the array location they kill.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void charDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Char, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Char, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint char stub, passing false for possibly overlapping ranges.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void charConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Char, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Char, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Disjoint int stub, selected for kind Int with disjoint true.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void intDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Int, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Int, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint int stub, selected for kind Int with disjoint false.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void intConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Int, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Int, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Disjoint float stub, selected for kind Float with disjoint true.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void floatDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Float, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Float, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint float stub, passing false for possibly overlapping ranges.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void floatConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Float, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Float, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Disjoint long stub, selected for kind Long with disjoint true.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void longDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Long, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Long, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint long stub, selected for kind Long with disjoint false.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void longConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Long, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Long, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Disjoint double stub, selected for kind Double with disjoint true.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doubleDisjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Double, true, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Double, true, sourceArrayAddress, destinationArrayAddress, length);
        }
    }

    /**
     * Conjoint double stub, selected for kind Double with disjoint false; like the others, it
     * leaves the AVX region in finally.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doubleConjointArraycopy(Word sourceArrayAddress, Word destinationArrayAddress, Word length) {
        if (RuntimeCPUFeatureCheck.isSupported(AMD64.CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion region = RuntimeCPUFeatureRegion.enter(AMD64.CPUFeature.AVX);
            try {
                RawMemCopyNode.copyRawMemory(JavaKind.Double, false, sourceArrayAddress, destinationArrayAddress, length, AMD64.CPUFeature.AVX);
            } finally {
                region.leave();
            }
        } else {
            RawMemCopyNode.copyRawMemory(JavaKind.Double, false, sourceArrayAddress, destinationArrayAddress, length);
        }
    }
}
