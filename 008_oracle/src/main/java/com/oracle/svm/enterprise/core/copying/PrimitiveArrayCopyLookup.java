/*
 * Maps each non-void primitive element kind and overlap mode to a foreign-call stub that copies
 * raw array memory, choosing an AVX-enabled copy at run time when the CPU has that feature. The
 * static initializer resolves two descriptors per kind by building method names from the kind's
 * Java name, so each stub below must keep the pattern of kind, then Disjoint or Conjoint, then
 * Arraycopy. lookupArraycopyDescriptor indexes descriptorsByKind by the disjoint flag and then the
 * kind. Every stub has one shape: test for AVX, copy inside a feature region if present, otherwise
 * copy on the baseline path.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.cpufeature.RuntimeCPUFeatureCheck;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.graal.RuntimeCPUFeatureRegion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import jdk.vm.ci.amd64.AMD64.CPUFeature;
import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopyLookup;
import jdk.graal.compiler.word.Word;
import org.graalvm.word.LocationIdentity;

class PrimitiveArrayCopyLookup implements ArrayCopyLookup {

    /**
     * Every descriptor resolved below, conjoint ones first and disjoint ones after, each group in
     * JavaKind declaration order because EnumMap iterates that way.
     */
    static final SubstrateForeignCallDescriptor[] allDescriptors;
    /** Index 0 holds the conjoint copy descriptors, index 1 the disjoint ones. */
    static final EnumMap<JavaKind, SubstrateForeignCallDescriptor>[] descriptorsByKind = new EnumMap[2];

    static {
        // Both maps are filled in one pass over JavaKind, so each qualifying kind gets a conjoint
        // and a disjoint entry together.
        @SuppressWarnings({"unchecked"})
        EnumMap<JavaKind, SubstrateForeignCallDescriptor> disjointCall = new EnumMap<>(JavaKind.class);
        @SuppressWarnings({"unchecked"})
        EnumMap<JavaKind, SubstrateForeignCallDescriptor> conjointCall = new EnumMap<>(JavaKind.class);
        for (JavaKind kind : JavaKind.values()) {
            // Void is excluded because there are no void arrays and no stub for it.
            if (kind.isPrimitive() && kind != JavaKind.Void) {
                // Example: for JavaKind.Int the Java name is int, giving intConjointArraycopy and
                // intDisjointArraycopy, which are stub method names declared below.
                SubstrateForeignCallDescriptor conjoint = findCopyDescriptor(kind.getJavaName() + "ConjointArraycopy", kind);
                SubstrateForeignCallDescriptor disjoint = findCopyDescriptor(kind.getJavaName() + "DisjointArraycopy", kind);
                conjointCall.put(kind, conjoint);
                disjointCall.put(kind, disjoint);
            }
        }
        // An ArrayList gathers both maps' values, so the array length follows from the number of
        // kinds found.
        List<SubstrateForeignCallDescriptor> list = new ArrayList<>();
        list.addAll(conjointCall.values());
        list.addAll(disjointCall.values());
        allDescriptors = list.toArray(new SubstrateForeignCallDescriptor[list.size()]);
        descriptorsByKind[0] = conjointCall;
        descriptorsByKind[1] = disjointCall;
    }

    private static SubstrateForeignCallDescriptor findCopyDescriptor(String name, JavaKind kind) {
        // Each descriptor declares that it kills only the array location of its own kind, and
        // lookupArraycopyDescriptor compares against exactly that location.
        LocationIdentity loc = NamedLocationIdentity.getArrayLocation(kind);
        return SnippetRuntime.findForeignCall(PrimitiveArrayCopyLookup.class, name, false, loc);
    }

    @Override
    public ForeignCallDescriptor lookupArraycopyDescriptor(JavaKind kind, boolean aligned, boolean disjoint, boolean uninit, LocationIdentity killedLocations) {
        // aligned is not read, so aligned and unaligned requests share a stub; non-primitive
        // kinds, uninitialized destinations and any other killed location go to the error branch.
        if (kind.isPrimitive() && !uninit && killedLocations.equals(NamedLocationIdentity.getArrayLocation(kind))) {
            // Example: kind Long with disjoint true reads index 1 and returns the
            // longDisjointArraycopy descriptor.
            return descriptorsByKind[disjoint ? 1 : 0].get(kind);
        } else {
            // Unsupported combinations raise a VM error instead of returning null, so a caller
            // never receives a missing descriptor.
            throw VMError.unsupportedFeature("Fast ArrayCopy on " + kind + ", uninit " + uninit + ", killing " + killedLocations + " not supported yet.");
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void booleanDisjointArraycopy(Word src, Word dst, Word len) {
        // The CPU check runs on every call, so the same code uses AVX on machines that have it and
        // falls back on machines that lack it.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            // Code inside the region may use AVX instructions; calling leave in finally ends the
            // region on every exit path, including an exception from the copy.
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Boolean, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            // Baseline copy without the CPU-feature argument, used when AVX is absent.
            RawMemoryCopyNode.copyRawMemory(JavaKind.Boolean, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void booleanConjointArraycopy(Word src, Word dst, Word len) {
        // Same structure as the disjoint boolean stub, but false keeps the copy correct when
        // source and destination overlap.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Boolean, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Boolean, false, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void byteDisjointArraycopy(Word src, Word dst, Word len) {
        // Byte arrays use the same AVX test; only the JavaKind passed to the copy differs from the
        // boolean stubs.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void byteConjointArraycopy(Word src, Word dst, Word len) {
        // Conjoint byte copy: overlapping ranges are allowed, and the AVX region is again closed
        // in finally.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, false, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void shortDisjointArraycopy(Word src, Word dst, Word len) {
        // JavaKind.Short gives the copy its element width, while the AVX check and the fallback
        // stay the same.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Short, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Short, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void shortConjointArraycopy(Word src, Word dst, Word len) {
        // Conjoint short copy, with the AVX-or-baseline choice made again on each call.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Short, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Short, false, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void charDisjointArraycopy(Word src, Word dst, Word len) {
        // Char has the same two-byte width as Short but has its own stub, because each descriptor
        // is bound to its own kind's array location.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Char, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Char, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void charConjointArraycopy(Word src, Word dst, Word len) {
        // Conjoint char copy; the finally block ends the AVX region even if the copy fails.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Char, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Char, false, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void intDisjointArraycopy(Word src, Word dst, Word len) {
        // JavaKind.Int selects four-byte elements, and the disjoint flag true lets the copy assume
        // no overlap.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Int, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Int, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void intConjointArraycopy(Word src, Word dst, Word len) {
        // Conjoint int copy, for calls where the two ranges may share memory, such as shifting
        // elements within one array.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Int, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Int, false, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void floatDisjointArraycopy(Word src, Word dst, Word len) {
        // Float elements are copied as raw bits on the same path as the other kinds, with their
        // own descriptor and killed location.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Float, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Float, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void floatConjointArraycopy(Word src, Word dst, Word len) {
        // Conjoint float copy; its branch structure matches every other stub in this class.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Float, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Float, false, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void longDisjointArraycopy(Word src, Word dst, Word len) {
        // Long stub for eight-byte elements; it is disjoint, so the copy does no overlap handling.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Long, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Long, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void longConjointArraycopy(Word src, Word dst, Word len) {
        // Conjoint long copy, which takes the AVX path only when the runtime check succeeds.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Long, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Long, false, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void doubleDisjointArraycopy(Word src, Word dst, Word len) {
        // Double elements use JavaKind.Double and a descriptor that kills only the double array
        // location.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Double, true, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Double, true, src, dst, len);
        }
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    @SuppressWarnings("unused")
    private static void doubleConjointArraycopy(Word src, Word dst, Word len) {
        // Conjoint double copy, the last of the sixteen stubs that the static initializer resolves
        // by name.
        if (RuntimeCPUFeatureCheck.isSupported(CPUFeature.AVX)) {
            RuntimeCPUFeatureRegion guard = RuntimeCPUFeatureRegion.enter(CPUFeature.AVX);
            try {
                RawMemoryCopyNode.copyRawMemory(JavaKind.Double, false, src, dst, len, CPUFeature.AVX);
            } finally {
                guard.leave();
            }
        } else {
            RawMemoryCopyNode.copyRawMemory(JavaKind.Double, false, src, dst, len);
        }
    }
}
