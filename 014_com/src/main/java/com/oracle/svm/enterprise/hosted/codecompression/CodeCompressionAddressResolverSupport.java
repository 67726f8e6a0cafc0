/*
 * Connects code compression to PLT/GOT call routing at image build time. The shared
 * CodeCompressionMethodSelection decides which calls go through the PLT/GOT: a call does whenever
 * either side is a compression candidate. When the image is augmented, the compressed methods are
 * written into a relocatable buffer sized for runtime decompression and then compressed. Their
 * sizes and metrics are published, and the result is emitted as its own progbits section with
 * begin and end symbols. At run time, call targets are resolved by a
 * CompressedCodeAddressResolver.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.objectfile.BasicProgbitsSectionImpl;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.SectionName;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.core.meta.SharedMethod;
import com.oracle.svm.core.pltgot.MethodAddressResolver;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionSupport;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressor;
import com.oracle.svm.enterprise.core.codecompression.CompressedCodeAddressResolver;
import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.image.AbstractImage;
import com.oracle.svm.hosted.image.RelocatableBuffer;
import com.oracle.svm.hosted.pltgot.MethodAddressResolutionSupport;

public class CodeCompressionAddressResolverSupport implements MethodAddressResolutionSupport {

    /**
     * CodeCompressionFeature creates this selection and fills in its candidates in
     * beforeCompilation, so the predicates below only give final answers after that phase.
     */
    private final CodeCompressionMethodSelection methodSelection;

    CodeCompressionAddressResolverSupport(CodeCompressionMethodSelection methodSelection) {
        this.methodSelection = methodSelection;
    }

    @Override
    public boolean shouldCallViaPLTGOT(SharedMethod caller, SharedMethod callee) {
        // A call goes through the PLT/GOT if the caller or the callee is a candidate, so calls
        // both into and out of compressed methods take the indirect path.
        return methodSelection.isCompressionCandidate(caller) || methodSelection.isCompressionCandidate(callee);
    }

    @Override
    public boolean shouldCallViaPLTGOT(SharedMethod callee) {
        // This overload decides on the callee alone, because no caller is known.
        return methodSelection.isCompressionCandidate(callee);
    }

    @Override
    public void augmentImage(AbstractImage abstractImage) {
        ObjectFile imageObjectFile = abstractImage.getObjectFile();
        LIRNativeImageCodeCacheWithCompression codeCache = (LIRNativeImageCodeCacheWithCompression) abstractImage.getCodeCache();
        // These defaults describe an empty compressed area. When nothing was compressed, size 0
        // and an empty array still flow into the support data, the metrics and the section below.
        int runtimeDecompressedCodeBufferSize = 0;
        byte[] compressedCode = new byte[0];
        if (codeCache.hasCompressedCompilations()) {
            runtimeDecompressedCodeBufferSize = codeCache.getRuntimeDecompressedCodeBufferSize();
            // The buffer holds all compressed methods in uncompressed form, in the object file's
            // byte order. The code cache writes the methods into it, and only then is it
            // compressed.
            RelocatableBuffer buffer = new RelocatableBuffer(runtimeDecompressedCodeBufferSize, abstractImage.getObjectFile().getByteOrder());
            codeCache.prepareMethodsForCompression(buffer);
            compressedCode = CodeCompressor.singleton().compress(buffer);
        }
        // The sizes are recorded here because the compressed length is only known once compression
        // has run.
        CodeCompressionSupport.singleton().setCompressedCodeSizeData(compressedCode.length, runtimeDecompressedCodeBufferSize);
        CodeCompressionImageMetrics.from(codeCache, compressedCode.length).record(ProgressReporter.singleton());
        // Write Code into the compressed code section.
        ObjectFile.Section compressedTextSection;
        BasicProgbitsSectionImpl compressedTextBufferImpl = new BasicProgbitsSectionImpl(compressedCode);

        SectionName svmCompressedCodeSectionName = new SectionName.ProgbitsSectionName("svm_zcode");
        // The section name is resolved through the object file's format, so the same logical name
        // gets the spelling that format expects. The section is page aligned.
        compressedTextSection = imageObjectFile.newProgbitsSection(svmCompressedCodeSectionName.getFormatDependentName(imageObjectFile.getFormat()), imageObjectFile.getPageSize(), false, false,
                        compressedTextBufferImpl);
        // This symbol is named after the section and marks its start with size 0.
        imageObjectFile.createDefinedSymbol(compressedTextSection.getName(), compressedTextSection, 0, 0, false, false, false);

        int wordSize = SubstrateTarget.getWordSize();
        boolean internalSymbolsAreGlobal = SubstrateOptions.InternalSymbolsAreGlobal.getValue();
        // Create symbols marking compressed code start and end.
        imageObjectFile.createDefinedSymbol("svm_zcode_begin", compressedTextSection, 0, wordSize, false, internalSymbolsAreGlobal, internalSymbolsAreGlobal);
        imageObjectFile.createDefinedSymbol("svm_zcode_end", compressedTextSection, compressedCode.length, wordSize, false, internalSymbolsAreGlobal, internalSymbolsAreGlobal);
    }

    @Override
    public MethodAddressResolver createMethodAddressResolver() {
        // Each call returns a new resolver instance.
        return new CompressedCodeAddressResolver();
    }
}
