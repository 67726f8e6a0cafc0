/*
 * Splits the image's compilations into a regular group and a compressed group, orders each group
 * with its own layouter and returns them as one list with the compressed methods placed after the
 * regular ones. The ordered lists are set only by layoutCompilations, and the asserting accessors
 * and purge rely on that call having run first. Symbol emission, code writing, ordinary patching
 * and the reported code area size all cover the regular methods only. Compressed methods are
 * patched separately in prepareMethodsForCompression and then handed to the compressed buffer
 * builder, while data patches are first offered to the reference handler, which later marks
 * relocations in the image.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.objectfile.ObjectFile;
import com.oracle.svm.enterprise.hosted.code.layout.MethodNameLayouter;
import com.oracle.svm.hosted.code.CodeSectionLayouter;
import com.oracle.svm.hosted.code.HostedPatcher;
import com.oracle.svm.hosted.image.LIRNativeImageCodeCache;
import com.oracle.svm.hosted.image.NativeImage;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.image.RelocatableBuffer;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.code.site.Reference;

import org.graalvm.collections.Pair;
import org.graalvm.nativeimage.ImageSingletons;

/// Lays out and emits REGULAR and COMPRESSED code. Each method belongs to exactly one of the two groups.
/// The COMPRESSED sub-region follows the REGULAR one.
/// Compressed methods must not contain direct calls.
public class LIRNativeImageCodeCacheWithCompression extends LIRNativeImageCodeCache {

    /**
     * Regular and compressed methods in layout order; both stay null until layoutCompilations
     * runs.
     */
    private List<Pair<HostedMethod, CompilationResult>> orderedRegularCompilations;
    private List<Pair<HostedMethod, CompilationResult>> orderedCompressedCompilations;

    /**
     * Gets the first chance at every data patch and is cleared on purge.
     */
    private final CompressedCodeReferencesHandler referenceHandler = new CompressedCodeReferencesHandler();
    private final CompressedCodeBufferBuilder compressedCodeBufferBuilder;

    public LIRNativeImageCodeCacheWithCompression(Map<HostedMethod, CompilationResult> compilations, NativeImageHeap imageHeap) {
        super(compilations, imageHeap);

        compressedCodeBufferBuilder = new CompressedCodeBufferBuilder(imageHeap);
    }

    /// Partitions the compilations into REGULAR and COMPRESSED groups, then orders
    /// each group independently: REGULAR uses the configured code section layouter,
    /// while COMPRESSED is ordered by method name and semantics.
    /// The ordered COMPRESSED region is emitted after the REGULAR one.
    protected List<Pair<HostedMethod, CompilationResult>> layoutCompilations() {
        final var methodSelection = CodeCompressionMethodSelection.singleton();
        final var compressedCompilationsMap = methodSelection.finalizeCompressedMethods(compilationsMap);
        // The regular map is a copy of all compilations minus the compressed keys, so a method
        // chosen for compression never appears in both groups.
        final var regularCompilationsMap = new HashMap<>(compilationsMap);
        compressedCompilationsMap.keySet().forEach(regularCompilationsMap::remove);
        // Runs before any layout, so a direct call in a compressed method fails the build early.
        verifyCompressedCompilations(compressedCompilationsMap);

        orderedRegularCompilations = doLayoutCompilations(
                regularCompilationsMap, ImageSingletons.lookup(CodeSectionLayouter.class),
                getInvalidCodeAddressHandler(imageHeap.hMetaAccess));
        assert regularCompilationsMap.size() == orderedRegularCompilations.size();

        // Compressed methods are ordered by MethodNameLayouter, and no invalid-code-address
        // handler is passed for them, unlike the regular group.
        orderedCompressedCompilations = doLayoutCompilations(
                compressedCompilationsMap, new MethodNameLayouter());

        assert compressedCompilationsMap.size() == orderedCompressedCompilations.size();

        final List<Pair<HostedMethod, CompilationResult>> allCompilations = new ArrayList<>(orderedRegularCompilations);
        allCompilations.addAll(orderedCompressedCompilations);
        // With 10 compilations and 3 compressed, the regular copy holds 7 and the total is 10. The
        // total exceeds the original only if the compressed map contains a method that is absent
        // from compilationsMap.
        assert allCompilations.size() == compilationsMap.size();
        return allCompilations;
    }

    @Override
    public void purge() {
        super.purge();

        // These fields are dereferenced without a null check, so purge must come after
        // layoutCompilations.
        orderedRegularCompilations.clear();
        orderedCompressedCompilations.clear();

        referenceHandler.clear();
    }

    public void patchMethods(DebugContext debug, RelocatableBuffer relocs, ObjectFile ignored) {
        // The ObjectFile argument is not used, and only regular methods are patched here.
        super.patchMethods(debug, relocs, getOrderedRegularCompilations());
    }

    public void writeCode(RelocatableBuffer buffer) {
        super.writeCode(buffer, getOrderedRegularCompilations());
    }

    public List<Pair<HostedMethod, CompilationResult>> getCompilationsWithSymbols() {
        return getOrderedRegularCompilations();
    }

    int getRuntimeDecompressedCodeBufferSize() {
        if (!hasCompressedCompilations()) {
            return 0;
        }

        final var compressedCompilations = getOrderedCompressedCompilations();
        final var first = compressedCompilations.getFirst();
        final var last = compressedCompilations.getLast();
        // The size is measured by address, so it includes any gaps between methods. For example, a
        // first method at offset 4096 and a last method at 6144 with 64 bytes of code give 2112.
        return last.getLeft().getCodeAddressOffset() - first.getLeft().getCodeAddressOffset() +
                last.getRight().getTargetCodeSize();
    }

    @Override
    protected void processDataPatch(RelocatableBuffer buffer, HostedMethod method, CompilationResult compilation, Reference ref, HostedPatcher patch) {
        // A true result means the handler consumed the patch, so the default processing is
        // skipped.
        if (referenceHandler.processDataPatch(compilation, ref, patch)) {
            return;
        }
        super.processDataPatch(buffer, method, compilation, ref, patch);
    }

    /// Patches the compressed methods in the buffer and builds the compressed
    /// code buffer from them.
    void prepareMethodsForCompression(RelocatableBuffer buffer) {
        List<Pair<HostedMethod, CompilationResult>> compressedCompilations = getOrderedCompressedCompilations();
        // Patching comes before building so that the builder reads already-patched bytes from the
        // same buffer.
        patchMethods(DebugContext.forCurrentThread(), buffer, compressedCompilations);
        compressedCodeBufferBuilder.build(buffer, compressedCompilations);
    }

    void markRelocationsForCompressedCode(NativeImage image) {
        referenceHandler.markRelocations(image);
    }

    @Override
    public int getCodeAreaSize() {
        /* The emitted regular code ends before compressed code starts */
        if (!hasCompressedCompilations()) {
            return super.getCodeAreaSize();
        }

        List<Pair<HostedMethod, CompilationResult>> compressedCompilations = getOrderedCompressedCompilations();
        // The compressed region follows the regular one, so its first offset is where the emitted
        // code area ends.
        return compressedCompilations.getFirst().getLeft().getCodeAddressOffset();
    }

    int getRegularCompilationsCount() {
        assert orderedRegularCompilations != null : "Ordered regular compilations are only available after code layout.";
        return orderedRegularCompilations.size();
    }

    public int getCodeAreaCompilationCount() {
        /* All compilations but compressed ones */
        return getRegularCompilationsCount();
    }

    List<Pair<HostedMethod, CompilationResult>> getOrderedCompressedCompilations() {
        assert orderedCompressedCompilations != null : "Ordered compressed compilations are only available after code layout.";
        return orderedCompressedCompilations;
    }

    boolean hasCompressedCompilations() {
        return !getOrderedCompressedCompilations().isEmpty();
    }

    private List<Pair<HostedMethod, CompilationResult>> getOrderedRegularCompilations() {
        assert orderedRegularCompilations != null : "Ordered regular compilations are only available after code layout.";
        return orderedRegularCompilations;
    }

    /**
     * Collects violations from every compressed method before failing, so a single error lists all
     * of them.
     */
    private static void verifyCompressedCompilations(Map<HostedMethod, CompilationResult> compressedCompilationsMap) {
        final var violations = new StringBuilder();
        for (var entry : compressedCompilationsMap.entrySet()) {
            final var caller = entry.getKey();
            final var compilation = entry.getValue();
            for (Infopoint infopoint : compilation.getInfopoints()) {
                // Only direct calls are rejected, and indirect calls in compressed methods pass.
                if (infopoint instanceof Call call && call.direct) {
                    violations.append(String.format("Direct call in compressed method: %s -> %s%n",
                            formatMethod(caller), formatCallTarget(call.target)));
                }
            }
        }
        VMError.guarantee(violations.isEmpty(), "Compressed methods must not contain direct calls:%n%s", violations);
    }

    private static String formatMethod(HostedMethod method) {
        return method == null ? "<unknown>" : method.format("%H.%n(%p)");
    }

    private static String formatCallTarget(Object target) {
        // A target that is not a HostedMethod is printed with String.valueOf, so a null target
        // shows as "null".
        return target instanceof HostedMethod hostedMethod ? formatMethod(hostedMethod) : String.valueOf(target);
    }
}
