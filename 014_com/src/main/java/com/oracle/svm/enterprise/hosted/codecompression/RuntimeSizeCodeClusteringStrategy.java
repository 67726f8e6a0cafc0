/*
 * Orders the compressed compilations with the method-name layouter, then walks them in that order,
 * summing each method's aligned code size to split them into consecutive clusters near the
 * configured uncompressed cluster size. A cluster is closed before a method that would push it
 * past the limit, and again as soon as its size reaches the limit. A configured size of zero puts
 * every method in one cluster, or in none for empty input. All size arithmetic is checked for int
 * overflow.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.graal.code.SharedCompilationResult;
import com.oracle.svm.enterprise.core.codecompression.CodeCompressionOptions;
import com.oracle.svm.enterprise.hosted.code.layout.MethodNameLayouter;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.NumUtil;

import org.graalvm.collections.Pair;

/**
 * This strategy groups the methods into clusters whose uncompressed code size stays close to the
 * configured cluster size.
 */
public final class RuntimeSizeCodeClusteringStrategy implements CodeClusteringStrategy {
    @Override
    public CodeClusters createCodeClusters(Map<HostedMethod, CompilationResult> compressedCompilationsMap) {
        // The layout order decides which methods share a cluster, because clusters are cut from
        // this sequence in order.
        List<Pair<HostedMethod, CompilationResult>> orderedCompilations = layout(compressedCompilationsMap);
        int clusterRuntimeSize = CodeCompressionOptions.getClusterUncompressedSize();
        if (clusterRuntimeSize == 0) {
            /* Treat everything as a single cluster. */
            List<CodeClusters.Cluster> clusters = orderedCompilations.isEmpty() ? List.of() : List.of(new CodeClusters.Cluster(orderedCompilations));
            return CodeClusters.create(orderedCompilations, clusters);
        }
        List<CodeClusters.Cluster> clusters = new ArrayList<>();
        List<Pair<HostedMethod, CompilationResult>> currentClusterMethods = new ArrayList<>();
        int currentClusterSize = 0;
        for (Pair<HostedMethod, CompilationResult> method : orderedCompilations) {
            /* Identify if adding this compilation would make us exceed the size limit. */
            int combinedSize = appendCompilationSize(currentClusterSize, method);
            // The emptiness check means an oversized method never leaves an empty cluster behind.
            // With a limit of 100, a current size of 60 and a next method at alignment 16 with 50
            // bytes, the size becomes 64 + 50 = 114, so the 60-byte cluster closes first.
            if (!currentClusterMethods.isEmpty() && combinedSize > clusterRuntimeSize) {
                /* Adding the method would exceed the size threshold, so close the current batch. */
                clusters.add(new CodeClusters.Cluster(currentClusterMethods));
                currentClusterMethods = new ArrayList<>();
                currentClusterSize = 0;
            }
            currentClusterMethods.add(method);
            currentClusterSize = appendCompilationSize(currentClusterSize, method);
            // This check also makes a single method larger than the limit into its own one-method
            // cluster.
            if (currentClusterSize >= clusterRuntimeSize) {
                /* We've reached the size threshold, so let's close this batch. */
                clusters.add(new CodeClusters.Cluster(currentClusterMethods));
                currentClusterMethods = new ArrayList<>();
                currentClusterSize = 0;
            }
        }
        // Any remaining methods that stayed under the limit form the last cluster.
        if (!currentClusterMethods.isEmpty()) {
            clusters.add(new CodeClusters.Cluster(currentClusterMethods));
        }
        return CodeClusters.create(orderedCompilations, clusters);
    }

    private static List<Pair<HostedMethod, CompilationResult>> layout(Map<HostedMethod, CompilationResult> compressedCompilationsMap) {
        return new MethodNameLayouter()
                        .layout(compressedCompilationsMap)
                        .stream()
                        .map(hm -> Pair.create(hm, compressedCompilationsMap.get(hm)))
                        .toList();
    }

    /**
     * Returns the end offset after placing this method. The start offset is padded to the method's
     * code alignment before its size is added. For example, a start of 70 with alignment 16
     * becomes 80, and 30 bytes of code give 110.
     */
    private static int appendCompilationSize(int startOffset, Pair<HostedMethod, CompilationResult> method) {
        CompilationResult compilation = method.getRight();
        int offset = align(startOffset, SharedCompilationResult.getCodeAlignment(compilation));
        return addOffset(offset, compilation.getTargetCodeSize());
    }

    /**
     * Rounds {@code current} up to the given alignment, which must be a power of two.
     */
    private static int align(int current, int alignment) {
        VMError.guarantee(current >= 0 && alignment > 0 && NumUtil.isUnsignedPowerOf2(alignment), "invalid argument %d - %d", current, alignment);
        int result = NumUtil.roundUp(current, alignment);
        // Rounding up near the int maximum wraps around to a smaller value, which is caught here.
        if (result < current) {
            throw VMError.shouldNotReachHere("Code size is larger than 2GB");
        }
        return result;
    }

    private static int addOffset(int current, int offset) {
        VMError.guarantee(current >= 0 && offset >= 0, "invalid argument %d - %d", current, offset);
        int result = current + offset;
        // A sum that wraps past the int maximum turns negative, so a negative result marks
        // overflow.
        if (result < 0) {
            throw VMError.shouldNotReachHere("Code size is larger than 2GB");
        }
        return result;
    }
}
