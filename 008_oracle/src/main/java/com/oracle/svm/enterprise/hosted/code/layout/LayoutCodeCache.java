/*
 * Replaces the code cache's compilation order with one chosen by the CodeSectionLayoutOptimization
 * option. It fetches caller-callee counts for the compiled methods from the
 * CallerCalleeCountsProvider singleton and builds one of three orderers from them. It then pairs
 * each method in the resulting order with its compilation result.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.image.LIRNativeImageCodeCache;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.collections.Pair;
import jdk.graal.compiler.code.CompilationResult;
import org.graalvm.nativeimage.ImageSingletons;

public class LayoutCodeCache extends LIRNativeImageCodeCache {

    public LayoutCodeCache(Map<HostedMethod, CompilationResult> compilationResults, NativeImageHeap imageHeap) {
        super(compilationResults, imageHeap);
    }

    @Override
    protected List<Pair<HostedMethod, CompilationResult>> computeCompilationOrder(Map<HostedMethod, CompilationResult> compilationResults) {
        // The key set is what every orderer partitions, so the final order can only contain
        // methods that have a compilation result.
        Set<HostedMethod> innerMethods = compilationResults.keySet();
        Map<HostedMethod, Map<HostedMethod, Long>> callerCalleeCounts = ImageSingletons.lookup(CallerCalleeCountsProvider.class).callerCalleeCounts(innerMethods);

        CodeLayoutOrder totalOrder;
        // Each branch compares the option value with one LayoutOptimizer constant. Any other value
        // ends in a shouldNotReachHere error instead of falling back to the default order.
        if (CodeLayoutOptions.Options.CodeSectionLayoutOptimization.getValue().equals(CodeLayoutOptions.LayoutOptimizer.SortByHotness))
            totalOrder = new SortByHotnessOrder(callerCalleeCounts, innerMethods);
        else if (CodeLayoutOptions.Options.CodeSectionLayoutOptimization.getValue().equals(CodeLayoutOptions.LayoutOptimizer.ClusterByEdges))
            totalOrder = new EdgeClusterLayout(callerCalleeCounts, innerMethods);
        else if (CodeLayoutOptions.Options.CodeSectionLayoutOptimization.getValue().equals(CodeLayoutOptions.LayoutOptimizer.ClosestIsBest))
            totalOrder = new ClosestLayout(callerCalleeCounts, innerMethods);
        else
            throw VMError.shouldNotReachHere("Code layout optimization enabled, but a code layout optimizer isn't set.");

        List<HostedMethod> totalOrderList = totalOrder.orderMethods();
        List<Pair<HostedMethod, CompilationResult>> result = new LinkedList<>();
        // The lookup finds a result for each method, because the orderer returns only methods
        // taken from the key set. Duplicate entries would produce duplicate pairs.
        totalOrderList.forEach(m -> result.add(Pair.create(m, compilationResults.get(m))));
        return result;

    }
}
