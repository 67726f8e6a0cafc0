/*
 * Supplies arraycopy foreign call stubs for the eight primitive kinds, one disjoint and one
 * conjoint per kind, and answers descriptor lookups as the ArrayCopyLookup delegate installed by
 * ArrayCopyFeature. The static block finds each stub by a name built from its kind and gives the
 * descriptor that kind's array location as its only killed location. It then files the descriptors
 * in two EnumMaps, conjoint at index 0 and disjoint at index 1, which lookupArraycopyDescriptor
 * indexes. Every stub forwards to e.copyRawMemory with its kind and a flag that is true for
 * disjoint.
 */
package com.oracle.svm.enterprise.stubs;

import com.oracle.graal.enterprise.c.e;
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
 * Foreign call stubs for the "boolean/byte/short/char/int/float/long/double" conjoint/disjoint
 * arraycopy.
 */
@Platforms(Platform.AMD64.class)
public class PrimitiveArrayCopyStubs implements ArrayCopyLookup {

    /**
     * Descriptors of all conjoint and disjoint arraycopy stubs. They take 3 arguments (src, dst,
     * length) and kill only the primitive array location of their kind.
     */
    static final SubstrateForeignCallDescriptor[] arrayCopyDescriptors;

    /**
     * Index 0 holds the conjoint map and index 1 the disjoint map, each keyed by the eight
     * primitive kinds.
     */
    static final EnumMap<JavaKind, SubstrateForeignCallDescriptor>[] arrayCopyDescriptorsByKind;

    static {
        EnumMap<JavaKind, SubstrateForeignCallDescriptor> conjointArrayCopyDescriptors = new EnumMap<>(JavaKind.class);
        EnumMap<JavaKind, SubstrateForeignCallDescriptor> disjointArrayCopyDescriptors = new EnumMap<>(JavaKind.class);

        for (JavaKind kind : JavaKind.values()) {
            // JavaKind counts Void as primitive but no Void array exists, so it is skipped; Object
            // and Illegal fail isPrimitive, leaving Boolean, Byte, Short, Char, Int, Float, Long
            // and Double.
            if (kind.isPrimitive() && kind != JavaKind.Void) {
                // For Int, getJavaName gives "int", so the names looked up are
                // intConjointArraycopy and intDisjointArraycopy, matching the stub methods below;
                // a renamed stub must keep this kind-plus-suffix pattern.
                SubstrateForeignCallDescriptor conjointDescriptor = findArrayCopyDescriptor(kind.getJavaName() + "ConjointArraycopy", kind);
                SubstrateForeignCallDescriptor disjointDescriptor = findArrayCopyDescriptor(kind.getJavaName() + "DisjointArraycopy", kind);
                conjointArrayCopyDescriptors.put(kind, conjointDescriptor);
                disjointArrayCopyDescriptors.put(kind, disjointDescriptor);
            }
        }
        ArrayList<SubstrateForeignCallDescriptor> descriptors = new ArrayList<>();
        // EnumMap iterates in kind declaration order, so the flat array lists the eight conjoint
        // descriptors and then the eight disjoint ones, 16 in all.
        descriptors.addAll(conjointArrayCopyDescriptors.values());
        descriptors.addAll(disjointArrayCopyDescriptors.values());
        int len = descriptors.size();
        arrayCopyDescriptors = descriptors.toArray(new SubstrateForeignCallDescriptor[len]);

        // Java cannot create an array of a generic type directly, so a wildcard EnumMap array is
        // created and cast unchecked.
        arrayCopyDescriptorsByKind = (EnumMap<JavaKind, SubstrateForeignCallDescriptor>[]) new EnumMap<?, ?>[2];
        arrayCopyDescriptorsByKind[0] = conjointArrayCopyDescriptors;
        arrayCopyDescriptorsByKind[1] = disjointArrayCopyDescriptors;
    }

    private static SubstrateForeignCallDescriptor findArrayCopyDescriptor(String methodName, JavaKind kind) {
        // Each descriptor kills only this kind's array location, and lookupArraycopyDescriptor
        // matches only a request whose killed location equals that same location.
        LocationIdentity primitiveArrayIdentity = NamedLocationIdentity.getArrayLocation(kind);
        return SnippetRuntime.findForeignCall(PrimitiveArrayCopyStubs.class, methodName, false, primitiveArrayIdentity);
    }

    /**
     * Always throws, so checkcast array copies are never served by this lookup.
     */
    public ForeignCallDescriptor lookupCheckcastArraycopyDescriptor(boolean uninitialized) {
        throw VMError.unsupportedFeature("Fast checkcast ArrayCopy not supported yet.");
    }

    /**
     * Returns a descriptor only for a primitive kind, an initialized destination and a killed
     * location equal to that kind's array location; the aligned flag plays no part. For example,
     * Int with disjoint true, uninitialized false and the int array location selects index 1 and
     * yields the intDisjointArraycopy descriptor.
     */
    public ForeignCallDescriptor lookupArraycopyDescriptor(JavaKind elementKind, boolean aligned, boolean disjoint, boolean uninitialized, LocationIdentity killedLocations) {
        if (elementKind.isPrimitive() && !uninitialized && killedLocations.equals(NamedLocationIdentity.getArrayLocation(elementKind))) {
            return arrayCopyDescriptorsByKind[disjoint ? 1 : 0].get(elementKind);
        }
        // Any other combination throws, with a message naming the kind, the uninitialized flag and
        // the killed location.
        throw VMError.unsupportedFeature("Fast ArrayCopy on " + elementKind + ", uninit " + uninitialized + ", killing " + killedLocations + " not supported yet.");
    }

    /**
     * Each stub only forwards its three words to e.copyRawMemory with its own kind, passing true
     * in disjoint stubs and false in conjoint ones.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void booleanDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Boolean, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void booleanConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Boolean, false, src, dst, size);
    }

    /**
     * Byte stubs, like the boolean ones, pass their kind and hand the size word through untouched,
     * as every other stub does.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void byteDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Byte, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void byteConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Byte, false, src, dst, size);
    }

    /**
     * Short and char share a two-byte width but keep separate stubs because each descriptor kills
     * its own kind's array location.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void shortDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Short, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void shortConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Short, false, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void charDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Char, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void charConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Char, false, src, dst, size);
    }

    /**
     * Int and float stubs, like the others, are reached through index 1 of
     * arrayCopyDescriptorsByKind when disjoint and index 0 when conjoint.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void intDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Int, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void intConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Int, false, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void floatDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Float, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void floatConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Float, false, src, dst, size);
    }

    /**
     * Long and double close the set of sixteen methods the static block resolves by name, so each
     * name here must keep the kind-plus-suffix pattern.
     */
    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void longDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Long, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void longConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Long, false, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doubleDisjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Double, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void doubleConjointArraycopy(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Double, false, src, dst, size);
    }
}
