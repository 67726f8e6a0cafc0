package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.graal.code.SharedCompilationResult;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.NumUtil;

import org.graalvm.collections.Pair;

/// Selection-local snapshot of cluster descriptors produced during code-compression candidate selection.
///
/// The snapshot keeps the ordered compression list and the clustering strategy output together. Runtime offsets are
/// initialized separately via [CodeClusters#initializeRuntimeOffsets].
public final class CodeClusters {
    /// Ordered list of compilations in this compression candidate selection, before being split into clusters.
    ///
    /// The clustering strategy must preserve this order and partition these methods into clusters, so
    /// concatenating `clusters` in cluster-list order yields exactly these compilations in exactly this order.
    private final List<Pair<HostedMethod, CompilationResult>> orderedCompilations;

    private final List<Cluster> clusters = new ArrayList<>();
    private final Map<HostedMethod, Integer> methodClusterIndexes = new HashMap<>();

    CodeClusters(List<Pair<HostedMethod, CompilationResult>> orderedCompilations) {
        // Defensive immutable copy, so later changes to the caller's list cannot break the order
        // that the clusters were validated against.
        this.orderedCompilations = List.copyOf(orderedCompilations);
    }

    /// Creates a cluster snapshot from an ordered compression list and a clustering strategy result.
    static CodeClusters create(List<Pair<HostedMethod, CompilationResult>> orderedCompilations, List<Cluster> clusters) {
        // Validation runs only with assertions enabled; without them a bad partition reaches the
        // layout code unchecked.
        assert validateClusters(orderedCompilations, clusters);
        CodeClusters codeClusters = new CodeClusters(orderedCompilations);
        for (Cluster cluster : clusters) {
            codeClusters.addCluster(cluster);
        }
        return codeClusters;
    }

    private void addCluster(Cluster cluster) {
        int clusterIndex = clusters.size();
        // Raises the first method's code alignment so each cluster starts on a page boundary; this
        // must happen before code addresses are assigned for it to have effect.
        alignClusterStart(cluster.getMethods().getFirst().getRight());
        clusters.add(cluster);
        for (Pair<HostedMethod, CompilationResult> method : cluster.getMethods()) {
            // A method listed in two clusters would keep only the later index; validateClusters
            // rejects such overlaps.
            methodClusterIndexes.put(method.getLeft(), clusterIndex);
        }
    }

    /// Returns the ordered compression list represented by this cluster snapshot.
    public List<Pair<HostedMethod, CompilationResult>> getOrderedCompilations() {
        return orderedCompilations;
    }

    /// Returns the number of clusters represented by this snapshot.
    public int getNumberOfClusters() {
        return clusters.size();
    }

    /// Returns `true` if this snapshot represents no clusters.
    boolean isEmpty() {
        return clusters.isEmpty();
    }

    /// Returns the cluster descriptor at `index`.
    public Cluster get(int index) {
        return clusters.get(index);
    }

    /// Returns the first cluster descriptor in this snapshot.
    Cluster getFirst() {
        return clusters.getFirst();
    }

    /// Returns the cluster index for `method`.
    int getClusterIndex(HostedMethod method) {
        Integer clusterIndex = methodClusterIndexes.get(method);
        // Without assertions, an uncompressed method yields null here and unboxing it throws
        // NullPointerException.
        assert clusterIndex != null : method.format("%H.%n(%p)") + " is not compressed.";
        return clusterIndex;
    }

    /// Initializes the runtime offset and size of each cluster relative to the first compressed method.
    ///
    /// A cluster extends up to the start of the next cluster; the last cluster ends at the end of its last method,
    /// rounded up to the page size.
    void initializeRuntimeOffsets() {
        // With no clusters there is no first compressed method to use as the offset base.
        if (isEmpty()) {
            return;
        }

        int pageSize = SubstrateOptions.getPageSize();
        // All runtime offsets are relative to this address, so the first cluster always starts at
        // 0.
        int firstCompressedMethodOffset = getFirst().getMethods().getFirst().getLeft().getCodeAddressOffset();
        for (int clusterIndex = 0; clusterIndex < getNumberOfClusters(); clusterIndex++) {
            Cluster cluster = get(clusterIndex);
            // Example: first method at 0x10000 and this cluster starting at 0x12000 gives a start
            // of 0x2000.
            int clusterCompressedStart = cluster.getMethods().getFirst().getLeft().getCodeAddressOffset() - firstCompressedMethodOffset;
            int clusterCompressedEnd;
            // Non-last clusters reach up to the next cluster's page-aligned start, so any padding
            // between them counts toward this cluster's size.
            if (clusterIndex + 1 < getNumberOfClusters()) {
                Pair<HostedMethod, CompilationResult> firstMethodInNextCluster = get(clusterIndex + 1).getMethods().getFirst();
                clusterCompressedEnd = firstMethodInNextCluster.getLeft().getCodeAddressOffset() - firstCompressedMethodOffset;
            } else {
                Pair<HostedMethod, CompilationResult> lastCompressedEntry = cluster.getMethods().getLast();
                // Example: last method at offset 0x3000 with size 0x120 ends at 0x3120, which
                // rounds up to 0x4000 with 4 KiB pages.
                clusterCompressedEnd = lastCompressedEntry.getLeft().getCodeAddressOffset() + lastCompressedEntry.getRight().getTargetCodeSize() - firstCompressedMethodOffset;
                clusterCompressedEnd = align(clusterCompressedEnd, pageSize);
            }
            // Size stays positive because every cluster is non-empty and starts are page aligned
            // in ascending order.
            cluster.initializeRuntimeLayout(clusterCompressedStart, clusterCompressedEnd - clusterCompressedStart);
        }
    }

    /// The decompressed size of this code cluster snapshot in exactly one contiguous runtime buffer.
    int getRuntimeDecompressedCodeBufferSize() {
        if (isEmpty()) {
            return 0;
        }
        /// Cluster offsets are computed in the order of the ordered compression list, so the last runtime byte is the end of the last cluster.
        Cluster lastCluster = clusters.getLast();
        // Offsets start at 0, so this sum equals the total buffer size.
        return lastCluster.getRuntimeOffset() + lastCluster.getRuntimeSize();
    }

    /// Validates that a cluster snapshot preserves the exact ordered compression list partition.
    private static boolean validateClusters(List<Pair<HostedMethod, CompilationResult>> orderedCompilations,
                    List<Cluster> clusters) {
        assert orderedCompilations != null : "Ordered compressed compilations must be initialized.";
        assert clusters != null : "Compressed-code clusters must be initialized.";

        Set<HostedMethod> orderedMethods = new HashSet<>();
        for (Pair<HostedMethod, CompilationResult> compilation : orderedCompilations) {
            HostedMethod method = compilation.getLeft();
            // Duplicates are checked first because the positional walk below cannot see a method
            // that repeats in the ordered list.
            boolean added = orderedMethods.add(method);
            assert added : "Duplicate compressed method: " + formatMethod(method);
        }

        int orderedCompilationIndex = 0;
        for (Cluster cluster : clusters) {
            assert cluster != null && !cluster.getMethods().isEmpty() : "Compressed-code clusters must be non-empty.";
            for (Pair<HostedMethod, CompilationResult> compilation : cluster.getMethods()) {
                HostedMethod method = compilation.getLeft();
                assert orderedCompilationIndex < orderedCompilations.size() : "Compressed-code clusters contain more methods than ordered compressed compilations.";
                Pair<HostedMethod, CompilationResult> expected = orderedCompilations.get(orderedCompilationIndex);
                assert expected.getLeft().equals(method) : String.format("Compressed-code cluster order mismatch at index %d: expected %s, got %s.",
                                orderedCompilationIndex,
                                formatMethod(expected.getLeft()),
                                formatMethod(method));
                // Compares the result objects too, so a cluster cannot pair the right method with
                // another compilation.
                assert expected.getRight().equals(compilation.getRight()) : String.format("Compressed-code cluster compilation result mismatch at index %d for %s: expected result for %s, got result for %s.",
                                orderedCompilationIndex,
                                formatMethod(expected.getLeft()),
                                formatMethod(expected.getLeft()),
                                formatMethod(method));
                orderedCompilationIndex++;
            }
        }

        // Catches clusters that cover only a prefix of the ordered list.
        assert orderedCompilationIndex == orderedCompilations.size() : String.format("Compressed-code cluster flattened size mismatch: expected %d methods, got %d methods.",
                        orderedCompilations.size(),
                        orderedCompilationIndex);
        return true;
    }

    /// Enforces that each compression cluster starts at least page aligned.
    private static void alignClusterStart(CompilationResult compilation) {
        // Keeps any stricter alignment the compilation already has, so it never lowers the
        // alignment.
        int clusterStartAlignment = Math.max(SubstrateOptions.getPageSize(), SharedCompilationResult.getCodeAlignment(compilation));
        if (compilation instanceof SharedCompilationResult sharedCompilation) {
            sharedCompilation.setCodeAlignment(clusterStartAlignment);
        } else {
            // A compilation that is not a SharedCompilationResult cannot be realigned; the build
            // fails unless it is already aligned enough.
            VMError.guarantee(SharedCompilationResult.getCodeAlignment(compilation) >= clusterStartAlignment,
                            "Cannot enforce page alignment for compressed-code cluster start: %s",
                            compilation);
        }
    }

    /// Rounds `current` up to `alignment`.
    private static int align(int current, int alignment) {
        // Power-of-two alignment is required for the rounding below; a negative current would make
        // the overflow test unreliable.
        VMError.guarantee(current >= 0 && alignment > 0 && NumUtil.isUnsignedPowerOf2(alignment), "invalid argument %d - %d", current, alignment);
        int result = NumUtil.roundUp(current, alignment);
        // Rounding near Integer.MAX_VALUE wraps to a negative number, which is smaller than
        // current.
        if (result < current) {
            // overflow
            throw VMError.shouldNotReachHere("Code size is larger than 2GB");
        }
        return result;
    }

    /// Formats a possibly null hosted method for validation diagnostics.
    private static String formatMethod(HostedMethod method) {
        return method == null ? "<null>" : method.format("%H.%n(%p)");
    }

    /// A single slice of the ordered compression list produced by code-cluster partitioning.
    ///
    /// See [#getRuntimeOffset] and [#getRuntimeSize] for the cluster layout in the decompressed buffer.
    public static final class Cluster {
        /// Sequence of methods contained in this cluster.
        ///
        /// The clustering strategy must preserve the order of the ordered compression list and ensure that the clusters partition the ordered compression list
        /// methods exactly once.
        private final List<Pair<HostedMethod, CompilationResult>> methods;

        private int runtimeOffset = -1;
        private int runtimeSize = -1;

        Cluster(List<Pair<HostedMethod, CompilationResult>> methods) {
            this.methods = methods;
        }

        /// The ordered methods of this cluster.
        List<Pair<HostedMethod, CompilationResult>> getMethods() {
            return methods;
        }

        /// Returns `true` if this cluster has been assigned a runtime offset and size.
        public boolean hasRuntimeLayout() {
            return runtimeOffset >= 0 && runtimeSize > 0;
        }

        /// Assigns the runtime layout of this cluster; may only be called once.
        ///
        /// @param runtimeOffset offset of this cluster relative to the first compressed method
        /// @param runtimeSize   the size of this cluster in the decompressed code buffer
        void initializeRuntimeLayout(int runtimeOffset, int runtimeSize) {
            assert !hasRuntimeLayout() : "Compressed-code cluster runtime layout is already initialized.";
            assert runtimeOffset >= 0 : "Compressed-code cluster runtime offset must be initialized.";
            assert runtimeSize > 0 : "Compressed-code cluster runtime size must be initialized.";
            this.runtimeOffset = runtimeOffset;
            this.runtimeSize = runtimeSize;
        }

        /// Returns this cluster's runtime offset in the decompressed code buffer.
        public int getRuntimeOffset() {
            assert hasRuntimeLayout() : "Compressed-code cluster runtime layout was not initialized.";
            return runtimeOffset;
        }

        /// Returns this cluster's runtime size in the decompressed code buffer.
        public int getRuntimeSize() {
            assert hasRuntimeLayout() : "Compressed-code cluster runtime layout was not initialized.";
            return runtimeSize;
        }
    }
}
