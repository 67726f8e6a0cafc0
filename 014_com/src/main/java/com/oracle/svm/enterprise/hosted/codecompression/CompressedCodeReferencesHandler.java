package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.graal.code.CGlobalDataIndirectReference;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.hosted.code.HostedPatcher;
import com.oracle.svm.hosted.image.NativeImage;

import java.util.HashSet;
import java.util.Set;

import jdk.graal.compiler.code.CompilationResult;
import jdk.vm.ci.code.site.Reference;

/**
 * Handles {@link CGlobalDataInfo} patches in compressed code and records the
 * {@link CGlobalDataInfo#isSymbolReference() symbol references} so that their relocations can be
 * marked in the image.
 */
final class CompressedCodeReferencesHandler {

    private final Set<CGlobalDataInfo> symbolReferencesInCompressedCode = new HashSet<>();

    /**
     * Processes a data patch of a compressed compilation.
     *
     * @return whether the patch was handled.
     */
    boolean processDataPatch(CompilationResult compilation, Reference reference, HostedPatcher patcher) {
        if (reference instanceof CGlobalDataIndirectReference ref) {
            if (ref.getDataInfo().isSymbolReference()) {
                symbolReferencesInCompressedCode.add(ref.getDataInfo());
            }

            // The -1 arguments are passed unchanged to the patcher.
            patcher.patch(-1, -1, compilation.getTargetCode());
            // Returning false lets the caller handle other reference kinds itself.
            return true;
        }
        return false;
    }

    void markRelocations(NativeImage image) {
        // The set holds each data info once, so each relocation is marked only once even when
        // several compilations reference it.
        for (CGlobalDataInfo dataInfo : symbolReferencesInCompressedCode) {
            assert dataInfo.isSymbolReference();
            image.markCGlobalDataSymbolReferenceRelocation(dataInfo.getOffset(), dataInfo.getData().symbolName);
        }
    }

    /**
     * Drops recorded symbol references so that a later processing pass does not carry over earlier
     * ones.
     */
    void clear() {
        symbolReferencesInCompressedCode.clear();
    }
}
