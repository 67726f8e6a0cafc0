/*
 * Holds the layout data that runtime code needs to find compressed methods. At build time,
 * initialize fills a table indexed by GOT entry with each compressed method's code offset from the
 * first compressed method and marks all other entries with -1. setCompressedCodeSizeData records
 * the section and buffer sizes exactly once. At run time the uninterruptible getters read these
 * values: isCompressed tests an entry against the marker and getMethodRelativeOffset returns the
 * offset. The sizes must be set before their getters run, since the getters assert against the -1
 * initial value.
 */
package com.oracle.svm.enterprise.core.codecompression;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownObjectField;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.pltgot.GOTEntryAllocator;
import com.oracle.svm.hosted.pltgot.HostedPLTGOTConfiguration;
import com.oracle.svm.shared.Uninterruptible;
import com.oracle.svm.shared.singletons.MultiLayeredImageSingleton;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.Arrays;
import java.util.List;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.code.CompilationResult;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class CodeCompressionSupport {
    /**
     * Sentinel to represent that a method was not compressed and should be called normally.
     */
    private static final int REGULAR_METHOD_CALLED_THROUGH_GOT_OFFSET_MARKER = -1;

    /**
     * The size of the buffer for the decompressed code.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class) //
    private int runtimeDecompressedCodeBufferSize = -1;

    /**
     * The size of the compressed code section.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterHeapLayout.class) //
    private int compressedCodeSectionSize = -1;

    /*
     * For each GOT entry of a compressed method, the offset of its code relative to the first
     * compressed method; other entries hold the sentinel.
     */
    @UnknownObjectField(availability = BuildPhaseProvider.AfterCompilation.class) //
    public int[] gotCompressedMethodRelativeCodeOffset;

    /**
     * This is fixed at construction and returned as it is by getCompressedImageCodeInfo.
     */
    private final ImageCompressedCodeInfo imageCompressedCodeInfo;

    @Fold
    public static CodeCompressionSupport singleton() {
        return ImageSingletons.lookup(CodeCompressionSupport.class);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static boolean shouldCallViaPLTGOT(SharedMethod caller, SharedMethod callee) {
        // The method returns false whenever compression is off, without touching the PLTGOT
        // configuration; the assert relies on the option hook that turns PLTGOT on together with
        // compression.
        assert !CodeCompressionOptions.isCodeCompressionEnabled() || HostedPLTGOTConfiguration.singleton() != null;
        // If code compression is enabled, PLTGOTs are implicitly enabled
        return CodeCompressionOptions.isCodeCompressionEnabled() && HostedPLTGOTConfiguration.singleton().shouldCallViaPLTGOT(caller, callee);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public CodeCompressionSupport(ImageCompressedCodeInfo compressedCodeImageCodeInfo) {
        this.imageCompressedCodeInfo = compressedCodeImageCodeInfo;
    }

    /**
     * Offsets come from getCodeAddressOffset, so this must run after code addresses are assigned;
     * the table is sized to the whole GOT so that any GOT entry can be looked up.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void initialize(List<Pair<HostedMethod, CompilationResult>> compressedMethods, GOTEntryAllocator gotEntryAllocator) {
        // The assert rejects a second initialization, which would otherwise replace the first
        // table.
        assert gotCompressedMethodRelativeCodeOffset == null : "CodeCompressionSupport was already initialized";

        gotCompressedMethodRelativeCodeOffset = new int[gotEntryAllocator.getGOT().length];
        // Every entry starts as the marker, so the GOT entries of methods missing from
        // compressedMethods read as not compressed.
        Arrays.fill(gotCompressedMethodRelativeCodeOffset, REGULAR_METHOD_CALLED_THROUGH_GOT_OFFSET_MARKER);

        // With an empty list the loop never runs, getFirst is never called, and every entry keeps
        // the marker.
        for (var compressedCompilation : compressedMethods) {
            HostedMethod method = compressedCompilation.getLeft();

            // The method's GOT index selects its slot, so the table and the GOT share the same
            // indexing.
            int gotEntry = gotEntryAllocator.getMethodGOTEntry(method);

            /*
             * The offset is relative to the code of the first compressed method, as if all the
             * compressed code began at byte 0.
             */
            int offset = method.getCodeAddressOffset() - compressedMethods.getFirst().getLeft().getCodeAddressOffset();

            // For example, if the first compressed method sits at code offset 4096 and this one at
            // 4352, the stored value is 256, and the first method gets 0. Offsets stay
            // non-negative only if the first list element has the lowest code address.
            gotCompressedMethodRelativeCodeOffset[gotEntry] = offset;
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void setCompressedCodeSizeData(int compressedCodeSize, int runtimeDecompressedCodeBufferSize) {
        // Both sizes are written together, and the assert allows this only while both still hold
        // -1.
        assert compressedCodeSectionSize == -1 && this.runtimeDecompressedCodeBufferSize == -1 : "Compressed code size data is already initialized.";

        compressedCodeSectionSize = compressedCodeSize;
        this.runtimeDecompressedCodeBufferSize = runtimeDecompressedCodeBufferSize;
    }

    /**
     * -1 doubles as "not yet set": a call before setCompressedCodeSizeData trips the assert, and
     * without assertions it returns -1.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getRuntimeDecompressedCodeBufferSize() {
        assert runtimeDecompressedCodeBufferSize != -1 : "Compressed code runtime buffer was not initialized";
        return runtimeDecompressedCodeBufferSize;
    }

    /**
     * This uses the same -1 convention as the buffer size.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public int getCompressedCodeSectionSize() {
        assert compressedCodeSectionSize != -1 : "Compressed code section size was not initialized.";
        return compressedCodeSectionSize;
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public ImageCompressedCodeInfo getCompressedImageCodeInfo() {
        return imageCompressedCodeInfo;
    }

    /**
     * gotEntry must lie within the GOT size used by initialize; any value other than -1 in the
     * slot counts as compressed.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    public boolean isCompressed(int gotEntry) {
        return gotCompressedMethodRelativeCodeOffset[gotEntry] != REGULAR_METHOD_CALLED_THROUGH_GOT_OFFSET_MARKER;
    }

    /**
     * Callers should test isCompressed first; without assertions an uncompressed entry would
     * return the -1 marker as if it were an offset.
     */
    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    int getMethodRelativeOffset(int gotEntry) {
        assert gotCompressedMethodRelativeCodeOffset[gotEntry] != REGULAR_METHOD_CALLED_THROUGH_GOT_OFFSET_MARKER;
        return gotCompressedMethodRelativeCodeOffset[gotEntry];
    }

    @Uninterruptible(reason = "Called from uninterruptible code.", mayBeInlined = true)
    ImageCompressedCodeInfoStorage getCompressedImageCodeInfoStorage() {
        // This always reads the storage registered for layer index 0, whichever layer makes the
        // call.
        return MultiLayeredImageSingleton.getForLayer(ImageCompressedCodeInfoStorage.class, 0);
    }
}
