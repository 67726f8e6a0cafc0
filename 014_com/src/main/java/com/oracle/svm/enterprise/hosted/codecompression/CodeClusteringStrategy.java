package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Map;

import jdk.graal.compiler.code.CompilationResult;

/// Selects `CompilationResult` clusters for a compression selection context.
///
/// [CodeClusters.create] validates that the clusters cover the selected ordered compression list exactly once.
public interface CodeClusteringStrategy {
    /// Returns cluster descriptors covering exactly the ordered compression list passed to [CodeClusters.create].
    /// The methods must be grouped exactly as they appear in the ordered compression list, without overlaps or
    /// omissions. Empty clusters are not permitted.
    CodeClusters createCodeClusters(Map<HostedMethod, CompilationResult> compilations);
}
