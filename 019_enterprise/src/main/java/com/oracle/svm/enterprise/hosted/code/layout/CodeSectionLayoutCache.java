/*
 * Orders compiled methods in the code section with the configured layout strategy.
 * computeCompilationOrder takes the CallerCalleeCounts singleton registered by CodeLayoutFeature,
 * restricts it to the methods being compiled, builds the strategy named by the option, and pairs
 * each method of the resulting order with its compilation result.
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

public class CodeSectionLayoutCache extends LIRNativeImageCodeCache {

    public CodeSectionLayoutCache(Map<HostedMethod, CompilationResult> compilations, NativeImageHeap imageHeap) {
        super(compilations, imageHeap);
    }

    protected List<Pair<HostedMethod, CompilationResult>> computeCompilationOrder(Map<HostedMethod, CompilationResult> compilations) {
        Set<HostedMethod> methods = compilations.keySet();

        // Looked up from ImageSingletons, so CodeLayoutFeature.beforeCompilation must already have
        // registered it.
        var callerCalleeCounts = ((CallerCalleeCounts) ImageSingletons.lookup(CallerCalleeCounts.class))
                .restrictToMethods(methods);

        CodeLayoutStrategy layout;
        // SortByHotness, ClusterByEdges and ClosestIsBest each map to their strategy; any other
        // value, NoOpt included, ends in shouldNotReachHere.
        if (!CodeLayoutFeature.FeatureOptions.CodeSectionLayoutOptimization.getValue().equals(CodeLayoutFeature.LayoutOptimization.SortByHotness)) {
            if (!CodeLayoutFeature.FeatureOptions.CodeSectionLayoutOptimization.getValue().equals(CodeLayoutFeature.LayoutOptimization.ClusterByEdges)) {
                if (!CodeLayoutFeature.FeatureOptions.CodeSectionLayoutOptimization.getValue().equals(CodeLayoutFeature.LayoutOptimization.ClosestIsBest)) {
                    throw VMError.shouldNotReachHere("Code layout optimization enabled, but a code layout optimizer isn't set.");
                }

                layout = new ClosestIsBestLayout(callerCalleeCounts, methods);
            } else {
                layout = new ClusterByEdgesLayout(callerCalleeCounts, methods);
            }
        } else {
            layout = new SortByHotnessLayout(callerCalleeCounts, methods);
        }

        List<HostedMethod> hostedMethods = layout.computeOrder();

        // The pairs are returned in exactly the order the strategy computed.
        LinkedList<Pair<HostedMethod, CompilationResult>> orderedCompilations = new LinkedList<>();
        hostedMethods.forEach(hostedMethod -> orderedCompilations.add(Pair.create(hostedMethod, compilations.get(hostedMethod))));
        return orderedCompilations;
    }
}
