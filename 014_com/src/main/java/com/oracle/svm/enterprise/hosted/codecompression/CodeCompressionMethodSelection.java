/*
 * Picks the methods whose code goes into the compressed section, in two stages. First,
 * initializeCandidates filters the offered methods by method-level checks: the method must be
 * PLT/GOT callable and must lie outside the listed infrastructure packages. It records the reasons
 * for each rejected method and marks the accepted ones for CGlobalData access via the image heap.
 * Once the compile queue has finished, finalizeCompressedMethods scans each candidate's
 * compilation for method pointer constants, data section references and direct calls. It keeps
 * clean compilations in compressedMethods and merges any new reasons into the rejection map. The
 * asserts enforce that order, and isCompressed and getRegularMethodsCalledThroughGOT work only
 * after finalization.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.c.CGlobalDataLoadPolicy;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.meta.SubstrateMethodPointerConstant;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.pltgot.HostedPLTGOTConfiguration;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jdk.graal.compiler.code.CompilationResult;
import jdk.vm.ci.code.site.Call;
import jdk.vm.ci.code.site.ConstantReference;
import jdk.vm.ci.code.site.DataPatch;
import jdk.vm.ci.code.site.DataSectionReference;
import jdk.vm.ci.code.site.Infopoint;
import jdk.vm.ci.code.site.Reference;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Decides which methods are eligible for code compression. A method must be callable via the
 * PLT/GOT, must not be part of the code compression infrastructure, and its compilation must not
 * contain method pointer relocations, data section references or direct calls.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, other = BuiltinTraits.Disallowed.class, //
                layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class)
public final class CodeCompressionMethodSelection {

    /**
     * Methods that passed the method-level checks in initializeCandidates; null until that runs,
     * and it is not shrunk when a compilation is later rejected.
     */
    private Set<SharedMethod> compressionCandidates;

    /**
     * Null until finalizeCompressedMethods runs, so a non-null value also marks the selection as
     * sealed for the asserts in both stages.
     */
    private Map<HostedMethod, CompilationResult> compressedMethods;

    /**
     * Collects reasons from both stages; a method rejected at initialization is never a candidate,
     * so its set holds only method-level reasons.
     */
    private Map<SharedMethod, EnumSet<CompressionCandidateRejectionReason>> rejectedCompressionCandidates;

    /**
     * Prefixes matched against the qualified holder type name; the trailing dot restricts the
     * match to types inside these packages or their subpackages.
     */
    private static final String[] NON_COMPRESSIBLE_PACKAGES = {
                    "com.oracle.svm.core.pltgot.",
                    "com.oracle.svm.enterprise.core.codecompression.",
                    "com.oracle.svm.enterprise.core.posix.codecompression.", //
    };

    /**
     * An EnumSet of these holds every reason found for one method, not just the first, and the
     * report prints their names.
     */
    enum CompressionCandidateRejectionReason {
        CONTAINS_METHOD_POINTER_RELOCATION,
        CONTAINS_DATA_SECTION_REFERENCE,
        NOT_PLT_GOT_CALLABLE,
        CODE_COMPRESSION_INFRASTRUCTURE,
        CONTAINS_DIRECT_CALL,
    }

    public static CodeCompressionMethodSelection singleton() {
        return ImageSingletons.lookup(CodeCompressionMethodSelection.class);
    }

    /**
     * True for every method that passed initialization, including ones whose compilation is later
     * rejected in finalizeCompressedMethods.
     */
    public boolean isCompressionCandidate(SharedMethod method) {
        assert compressionCandidates != null : "Compression candidates have not been initialized yet.";
        return compressionCandidates.contains(method);
    }

    public boolean isCompressed(SharedMethod method) {
        assert compressedMethods != null : "Compressed methods have not been finalized yet.";
        return compressedMethods.containsKey(method);
    }

    /**
     * Returns the methods in the GOT that are not compressed.
     */
    Set<SharedMethod> getRegularMethodsCalledThroughGOT(SharedMethod[] got) {
        // Requires finalization because isCompressed asserts it; a method appearing in several GOT
        // slots is kept once.
        return Arrays.stream(got).filter(Predicate.not(this::isCompressed)).collect(Collectors.toSet());
    }

    EnumSet<CompressionCandidateRejectionReason> getRejectedCompressionCandidateReasons(SharedMethod method) {
        assert rejectedCompressionCandidates != null : "Compression candidates have not been finalized yet.";
        // Empty both for compressed methods and for methods never offered as candidates, so
        // callers must use isCompressed to tell those apart.
        return rejectedCompressionCandidates.getOrDefault(method, EnumSet.noneOf(CompressionCandidateRejectionReason.class));
    }

    void initializeCandidates(Set<HostedMethod> candidates) {
        // Must run once, before the compile queue finishes and before finalizeCompressedMethods.
        assert !BuildPhaseProvider.isCompileQueueFinished() : "Trying to mark compression candidates after the compile queue has finished.";
        assert compressedMethods == null : "Trying to add compression candidates after compressed methods are sealed.";
        assert rejectedCompressionCandidates == null : "Trying to initialize rejected compression candidates twice.";
        rejectedCompressionCandidates = new HashMap<>();
        compressionCandidates = new HashSet<>();

        for (var candidateMethod : candidates) {
            var rejectionReasons = getCompressionCandidateRejectionReasons(candidateMethod);
            if (rejectionReasons.isEmpty()) {
                compressionCandidates.add(candidateMethod);
            } else {
                rejectedCompressionCandidates.put(candidateMethod, rejectionReasons);
            }
        }

        // Only accepted candidates are passed on, so rejected methods keep their CGlobalData
        // access unchanged by this selection.
        CGlobalDataLoadPolicy.singleton().markForAccessViaImageHeap(compressionCandidates);
    }

    /**
     * Filters the compressed methods from the compression candidates and stores them, together
     * with their compilations, in the {@link #compressedMethods map}.
     */
    Map<HostedMethod, CompilationResult> finalizeCompressedMethods(Map<HostedMethod, CompilationResult> allCompilations) {
        // Requires the compile queue to be finished and initializeCandidates to have run, and may
        // run only once.
        assert BuildPhaseProvider.isCompileQueueFinished();
        assert compressedMethods == null : "Trying to seal compressed methods twice.";
        assert compressionCandidates != null;

        compressedMethods = new HashMap<>();
        for (var entry : allCompilations.entrySet()) {
            HostedMethod method = entry.getKey();
            // Compilations of non-candidates are skipped without recording reasons.
            if (!compressionCandidates.contains(method)) {
                continue;
            }

            var compilation = entry.getValue();
            var rejectionReasons = getCompressionCandidateRejectionReasons(compilation);
            if (rejectionReasons.isEmpty()) {
                compressedMethods.put(method, compilation);
            } else {
                // A candidate has no entry yet because it had no method-level reasons, so the set
                // is created here.
                rejectedCompressionCandidates.computeIfAbsent(method, (e) -> EnumSet.noneOf(CompressionCandidateRejectionReason.class))
                                .addAll(rejectionReasons);
            }
        }

        // The check fails the build only when assertions are enabled.
        verifyCompressedMethodsArePLTGOTCallable(compressedMethods);
        return compressedMethods;
    }

    private static void verifyCompressedMethodsArePLTGOTCallable(Map<HostedMethod, CompilationResult> candidates) {
        /*
         * Verify that the selected compressed methods are callable via the PLT/GOT.
         */
        var notPLTGOTCallable = candidates.keySet().stream().filter(Predicate.not(HostedPLTGOTConfiguration::canBeCalledViaPLTGOT)).map(m -> m.format("%H.%n(%p)")).toList();
        assert notPLTGOTCallable.isEmpty() : String.format("Trying to add compressed methods that are not callable via PLT/GOT: %s", notPLTGOTCallable);
    }

    /**
     * Both checks run independently, so a method in an infrastructure package that is also not
     * PLT/GOT callable gets both reasons.
     */
    private static EnumSet<CompressionCandidateRejectionReason> getCompressionCandidateRejectionReasons(SharedMethod method) {
        var rejectionReasons = EnumSet.noneOf(CompressionCandidateRejectionReason.class);
        if (!HostedPLTGOTConfiguration.canBeCalledViaPLTGOT(method)) {
            rejectionReasons.add(CompressionCandidateRejectionReason.NOT_PLT_GOT_CALLABLE);
        }
        if (isCodeCompressionInfrastructure(method)) {
            rejectionReasons.add(CompressionCandidateRejectionReason.CODE_COMPRESSION_INFRASTRUCTURE);
        }
        return rejectionReasons;
    }

    /**
     * Example: a compilation with two DataSectionReference patches and one direct call yields
     * {CONTAINS_DATA_SECTION_REFERENCE, CONTAINS_DIRECT_CALL}, because repeated findings add the
     * same enum once.
     */
    private static EnumSet<CompressionCandidateRejectionReason> getCompressionCandidateRejectionReasons(CompilationResult compilation) {
        var rejectionReasons = EnumSet.noneOf(CompressionCandidateRejectionReason.class);

        for (var patch : compilation.getDataPatches()) {
            Reference reference = patch.reference;

            if (isSubstrateMethodPointer(reference)) {
                rejectionReasons.add(CompressionCandidateRejectionReason.CONTAINS_METHOD_POINTER_RELOCATION);
            }

            if (reference instanceof DataSectionReference) {
                rejectionReasons.add(CompressionCandidateRejectionReason.CONTAINS_DATA_SECTION_REFERENCE);
            }
        }

        for (var info : compilation.getInfopoints()) {
            /*
             * Only direct calls are rejected; indirect calls are allowed.
             */
            if (info instanceof Call call && call.direct) {
                rejectionReasons.add(CompressionCandidateRejectionReason.CONTAINS_DIRECT_CALL);
            }
        }

        return rejectionReasons;
    }

    /**
     * Also used by CompressedCodeBufferBuilder, which refuses such references in the compressed
     * buffer.
     */
    static boolean isSubstrateMethodPointer(Object reference) {
        return reference instanceof ConstantReference constantReference && constantReference.getConstant() instanceof SubstrateMethodPointerConstant;
    }

    private static boolean isCodeCompressionInfrastructure(SharedMethod method) {
        // "%H" gives the fully qualified holder type name, so a nested class inside one of the
        // packages matches as well.
        String packageName = method.format("%H");
        for (var nonCompressiblePackage : NON_COMPRESSIBLE_PACKAGES) {
            if (packageName.startsWith(nonCompressiblePackage)) {
                return true;
            }
        }
        return false;
    }
}
