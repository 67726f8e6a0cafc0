/*
 * Supplies the stub table for primitive array copies. A static initializer builds one conjoint and
 * one disjoint foreign call descriptor for each primitive kind, except Void, by matching names to
 * the private stub methods at the end of the class. lookupArraycopyDescriptor selects a descriptor
 * by kind and by the disjoint flag, and rejects every other request. Each stub is uninterruptible
 * and passes its kind, plus true for disjoint or false for conjoint, to
 * RawMemoryCopyNode.copyRawMemory.
 */
package com.oracle.svm.enterprise.plugins.arraycopy;

import com.oracle.graal.enterprise.arraycopy.RawMemoryCopyNode;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;
import com.oracle.svm.core.util.VMError;

import java.util.ArrayList;
import java.util.EnumMap;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.nodes.NamedLocationIdentity;
import jdk.graal.compiler.replacements.arraycopy.ArrayCopyLookup;
import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Array copy lookup that maps primitive array copies to the foreign calls declared in this class,
 * one conjoint and one disjoint variant per primitive kind.
 */
@Platforms(Platform.AMD64.class)
public class ArrayCopyForeignCalls implements ArrayCopyLookup {

    /**
     * Every descriptor, conjoint ones first and then disjoint ones. The features register this
     * array with the foreign calls provider and mark each target method as compiled.
     */
    static final SubstrateForeignCallDescriptor[] foreignCallDescriptors;
    /* Index 0 holds the conjoint calls, index 1 the disjoint calls. */
    static final EnumMap<JavaKind, SubstrateForeignCallDescriptor>[] kindDescriptorMaps;

    static {
        // Creating a raw array of EnumMap is needed because Java cannot create an array of a
        // generic type.
        kindDescriptorMaps = new EnumMap[2];
        EnumMap<JavaKind, SubstrateForeignCallDescriptor> conjointMap = new EnumMap<>(JavaKind.class);
        EnumMap<JavaKind, SubstrateForeignCallDescriptor> disjointMap = new EnumMap<>(JavaKind.class);
        for (JavaKind kind : JavaKind.values()) {
            // Void is excluded explicitly, which leaves Boolean, Byte, Short, Char, Int, Float,
            // Long and Double: 16 descriptors in total.
            if (kind.isPrimitive() && kind != JavaKind.Void) {
                // The name is built from the kind's Java name: for Int it becomes
                // intConjointArraycopy. Renaming a stub method below breaks this lookup.
                SubstrateForeignCallDescriptor conjointCall = findDescriptor(kind.getJavaName() + "ConjointArraycopy", kind);
                SubstrateForeignCallDescriptor disjointCall = findDescriptor(kind.getJavaName() + "DisjointArraycopy", kind);
                conjointMap.put(kind, conjointCall);
                disjointMap.put(kind, disjointCall);
            }
        }
        ArrayList<SubstrateForeignCallDescriptor> descriptors = new ArrayList<>();
        // EnumMap iterates in enum ordinal order, so the order of descriptors within each half is
        // fixed by the JavaKind order.
        descriptors.addAll(conjointMap.values());
        descriptors.addAll(disjointMap.values());
        foreignCallDescriptors = descriptors.toArray(new SubstrateForeignCallDescriptor[descriptors.size()]);
        // The slot numbers must match the disjoint ? 1 : 0 index used in
        // lookupArraycopyDescriptor.
        kindDescriptorMaps[0] = conjointMap;
        kindDescriptorMaps[1] = disjointMap;
    }

    /**
     * Finds the foreign call declared in this class under the given name, killing the array
     * location of the given kind.
     */
    private static SubstrateForeignCallDescriptor findDescriptor(String name, JavaKind kind) {
        // The declared killed location is the array location for the kind, and
        // lookupArraycopyDescriptor requires exactly this location from its callers.
        LocationIdentity location = NamedLocationIdentity.getArrayLocation(kind);
        return SnippetRuntime.findForeignCall(ArrayCopyForeignCalls.class, name, false, new LocationIdentity[]{location});
    }

    @Override
    public ForeignCallDescriptor lookupCheckcastArraycopyDescriptor(boolean uninitialized) {
        // Checkcast copies have no stub, so any request for one fails.
        throw VMError.unsupportedFeature("Fast checkcast ArrayCopy not supported yet.");
    }

    /**
     * Returns the {@link ForeignCallDescriptor} for a primitive array copy operation which
     * satisfies the arguments:
     *
     * @param kind the primitive type
     * @param aligned not used
     * @param disjoint whether the source and destination arrays are distinct
     * @param uninitialized whether the destination is uninitialized; only false is supported
     * @param killedLocation the location being killed
     * @return a {@link ForeignCallDescriptor} to a stub; unsupported operations throw
     */
    @Override
    public ForeignCallDescriptor lookupArraycopyDescriptor(JavaKind kind, boolean aligned, boolean disjoint, boolean uninitialized, LocationIdentity killedLocation) {
        // This throws unless the kind is primitive, the destination is initialized, and the killed
        // location equals the kind's array location. For example, a request for Int that kills
        // any() is rejected. The aligned flag is never read. A valid request for Int with disjoint
        // true returns the descriptor of intDisjointArraycopy.
        if (!kind.isPrimitive() || uninitialized || !killedLocation.equals(NamedLocationIdentity.getArrayLocation(kind))) {
            throw VMError.unsupportedFeature("Fast ArrayCopy on " + kind + ", uninit " + uninitialized + ", killing " + killedLocation + " not supported yet.");
        }
        /* Arraycopy properties satisfied. */
        return kindDescriptorMaps[(disjoint ? 1 : 0)].get(kind);
    }

    /**
     * Called through the foreign call descriptor; it is found by the name booleanDisjointArraycopy
     * and kills the boolean array location.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void booleanDisjointArraycopy(Word src, Word dest, Word size) {
        RawMemoryCopyNode.copyRawMemory(JavaKind.Boolean, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void booleanConjointArraycopy(Word src, Word dest, Word size) {
        // The conjoint variants pass false, while their disjoint twins pass true.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Boolean, false, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void byteDisjointArraycopy(Word src, Word dest, Word size) {
        // Byte stub, disjoint variant; it is selected when a lookup passes disjoint true for Byte.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void byteConjointArraycopy(Word src, Word dest, Word size) {
        // Byte stub, conjoint variant; it is selected when a lookup passes disjoint false.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Byte, false, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void shortDisjointArraycopy(Word src, Word dest, Word size) {
        // Short stub; its descriptor kills the short array location.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Short, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void shortConjointArraycopy(Word src, Word dest, Word size) {
        // Conjoint short stub; the only difference from the disjoint one is the false flag.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Short, false, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void charDisjointArraycopy(Word src, Word dest, Word size) {
        // Char stub, disjoint; it is listed in the second half of foreignCallDescriptors.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Char, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void charConjointArraycopy(Word src, Word dest, Word size) {
        // Char stub, conjoint; it is listed in the first half of foreignCallDescriptors.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Char, false, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void intDisjointArraycopy(Word src, Word dest, Word size) {
        // Int stub, disjoint; its name must stay intDisjointArraycopy for the static initializer
        // to find it.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Int, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void intConjointArraycopy(Word src, Word dest, Word size) {
        // Int stub, conjoint; it is found under the name intConjointArraycopy.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Int, false, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void floatDisjointArraycopy(Word src, Word dest, Word size) {
        // Float stub, disjoint; its descriptor kills the float array location.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Float, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void floatConjointArraycopy(Word src, Word dest, Word size) {
        // Float stub, conjoint; the kind passed on is Float, with the flag set to false.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Float, false, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void longDisjointArraycopy(Word src, Word dest, Word size) {
        // Long stub, disjoint; it is reached when lookupArraycopyDescriptor gets Long with
        // disjoint true.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Long, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void longConjointArraycopy(Word src, Word dest, Word size) {
        // Long stub, conjoint; it is reached for Long with disjoint false.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Long, false, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doubleDisjointArraycopy(Word src, Word dest, Word size) {
        // Double stub, disjoint; Double is the last primitive kind handled by the initializer
        // loop.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Double, true, src, dest, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doubleConjointArraycopy(Word src, Word dest, Word size) {
        // Double stub, conjoint; it is the last entry of the conjoint map.
        RawMemoryCopyNode.copyRawMemory(JavaKind.Double, false, src, dest, size);
    }
}
