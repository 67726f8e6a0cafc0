/*
 * Writes a JSON report named code-compression-report into the reports path, with a code size
 * summary followed by one entry per compilation in the code cache's order. Each entry combines the
 * method's code address offset, GOT entry and code size with its outcome from
 * CodeCompressionMethodSelection. The report must be written after finalizeCompressedMethods,
 * since isCompressed asserts finalization.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.graal.pointsto.reports.ReportUtils;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionSupport;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.pltgot.GOTEntryAllocator;
import com.oracle.svm.hosted.pltgot.HostedPLTGOTConfiguration;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.GraalError;
import jdk.graal.compiler.util.json.JsonPrettyWriter;

import org.graalvm.collections.Pair;

/**
 * Writes a JSON report with various metrics about the output of the method compression.
 */
final class CodeCompressionReportGenerator {

    /**
     * REJECTED means the method has recorded rejection reasons; NOT_A_CANDIDATE means it is
     * neither compressed nor rejected.
     */
    private enum CompressionStatus {
        COMPRESSED,
        REJECTED,
        NOT_A_CANDIDATE
    }

    static void report(LIRNativeImageCodeCacheWithCompression codeCache, CodeCompressionSupport support) {
        ReportUtils.report("Code compression report", SubstrateOptions.reportsPath(), "code-compression-report", "json",
                        writer -> writeCodeCompressionReport(codeCache, support, writer));
    }

    private static void writeCodeCompressionReport(LIRNativeImageCodeCacheWithCompression codeCache, CodeCompressionSupport support, Writer writer) {
        GOTEntryAllocator gotAllocator = HostedPLTGOTConfiguration.singleton().getGOTEntryAllocator();
        CodeCompressionMethodSelection methodSelection = CodeCompressionMethodSelection.singleton();

        List<Pair<HostedMethod, CompilationResult>> compressedCompilations = codeCache.getOrderedCompressedCompilations();
        // Base for runtimeDecompressedRelativeIP; 0 when nothing was compressed.
        int firstCompressedMethodOffset = compressedCompilations.isEmpty() ? 0 : compressedCompilations.getFirst().getLeft().getCodeAddressOffset();

        List<Pair<HostedMethod, CompilationResult>> compilations = codeCache.getOrderedCompilations();
        try (JsonPrettyWriter json = new JsonPrettyWriter(writer)) {
            json.appendObjectStart();
            // Sizes come from the code cache and the compression support, and the compressed count
            // is the length of the ordered compressed list.
            json.quote("codeStatistics").appendFieldSeparator().appendObjectStart()
                            .appendKeyValue("codeAreaSize", codeCache.getCodeAreaSize()).appendSeparator()
                            .appendKeyValue("codeAreaCompilationCount", codeCache.getRegularCompilationsCount()).appendSeparator()
                            .appendKeyValue("compressedCodeAreaSize", support.getCompressedCodeSectionSize()).appendSeparator()
                            .appendKeyValue("compressedCompilationCount", compressedCompilations.size()).appendSeparator()
                            .appendKeyValue("runtimeDecompressedCodeBufferSize", codeCache.getRuntimeDecompressedCodeBufferSize())
                            .appendObjectEnd().appendSeparator();

            // Each entry's index is its position in getOrderedCompilations.
            json.quote("methods").appendFieldSeparator().appendArrayStart();
            for (int i = 0; i < compilations.size(); i++) {
                var compilation = compilations.get(i);
                HostedMethod method = compilation.getLeft();
                CompilationResult compilationResult = compilation.getRight();

                int codeOffset = method.getCodeAddressOffset();
                boolean isCompressed = methodSelection.isCompressed(method);
                // Empty for compressed methods and for methods never offered as candidates.
                List<String> rejectionReasons = methodSelection.getRejectedCompressionCandidateReasons(method).stream().map(Enum::name).toList();
                var compressionStatus = getCompressionStatus(isCompressed, rejectionReasons.isEmpty());

                json.appendObjectStart().appendKeyValue("index", i).appendSeparator()
                                .appendKeyValue("gotEntry", gotAllocator.queryGOTEntry(method)).appendSeparator()
                                .appendKeyValue("methodName", method.format("%H.%n(%p)")).appendSeparator()
                                .appendKeyValue("codeOffset", codeOffset).appendSeparator()
                                .appendKeyValue("compilationSize", compilationResult.getTargetCodeSize()).appendSeparator()
                                .appendKeyValue("isCompressed", isCompressed).appendSeparator()
                                .appendKeyValue("compressionStatus", compressionStatus.name());

                // Non-compressed entries always get a reasons array, which is empty for
                // NOT_A_CANDIDATE.
                if (!isCompressed) {
                    json.appendSeparator().quote("compressionRejectionReasons").appendFieldSeparator().print(rejectionReasons);
                }

                if (isCompressed) {
                    // Offset within the decompressed code, e.g. a method at 0x4120 with the first
                    // compressed method at 0x4000 gives 0x120.
                    json.appendSeparator().appendKeyValue("runtimeDecompressedRelativeIP", codeOffset - firstCompressedMethodOffset);
                }

                json.appendObjectEnd();

                // The separator goes only between entries, so the array has no trailing separator.
                if (i < compilations.size() - 1) {
                    json.appendSeparator();
                }
            }
            json.appendArrayEnd().appendObjectEnd();
        } catch (IOException e) {
            // An I/O failure while writing the report is turned into an internal error.
            throw GraalError.shouldNotReachHere(e);
        }
    }

    /**
     * Example: a method that is not compressed and has reasons {CONTAINS_DIRECT_CALL} is REJECTED,
     * while one that is not compressed and has no reasons is NOT_A_CANDIDATE.
     */
    private static CompressionStatus getCompressionStatus(boolean isCompressed, boolean rejectionReasonsEmpty) {
        if (isCompressed) {
            return CompressionStatus.COMPRESSED;
        } else {
            return rejectionReasonsEmpty ? CompressionStatus.NOT_A_CANDIDATE : CompressionStatus.REJECTED;
        }
    }
}
