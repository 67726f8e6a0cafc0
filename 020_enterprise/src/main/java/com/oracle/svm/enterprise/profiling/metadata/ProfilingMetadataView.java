/*
 * Offers a query-only face of ProfilingMetadata: the global type and method sets plus
 * calling-context tree lookups, with no way to insert paths, add elements or add names. It holds
 * the very set and tree objects it was built from, so it reflects later changes to them rather
 * than a snapshot taken at creation.
 */
package com.oracle.svm.enterprise.profiling.metadata;

import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLookup;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextTreeApi;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallContextLeaf;
import com.oracle.svm.enterprise.profiling.metadata.elements.ElementSet;
import com.oracle.svm.enterprise.profiling.metadata.elements.NamedElement;
import com.oracle.svm.enterprise.profiling.metadata.elements.SignedElement;
import com.oracle.svm.enterprise.profiling.MatchStatistics;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public final class ProfilingMetadataView implements CallContextTreeApi {
    private final ElementSet<NamedElement> globalTypes;
    private final ElementSet<SignedElement> globalMethods;
    /**
     * Typed as the interface, so only its query methods are reachable from here.
     */
    private final CallContextTreeApi callingContextTree;

    /**
     * Package-private, so code outside this package obtains a view only through
     * ProfilingMetadata.createView.
     */
    ProfilingMetadataView(ElementSet<NamedElement> globalTypes, ElementSet<SignedElement> globalMethods, CallContextTreeApi callingContextTree) {
        this.globalTypes = globalTypes;
        this.callingContextTree = callingContextTree;
        this.globalMethods = globalMethods;
    }

    /**
     * Returns the shared set itself, so callers see additions made through ProfilingMetadata
     * afterwards.
     */
    public ElementSet<NamedElement> getGlobalTypes() {
        return globalTypes;
    }

    public ElementSet<SignedElement> getGlobalMethods() {
        return globalMethods;
    }

    /**
     * Each method below forwards to the tree with no extra logic.
     */
    @Override
    public MatchStatistics getSharedData() {
        return callingContextTree.getSharedData();
    }

    @Override
    public CallContextLookup find(List<CodePosition2<?>> codePositions) {
        return callingContextTree.find(codePositions);
    }

    @Override
    public <T> List<Map<T, CallContextLeaf>> foldByKind(BiFunction<T, CodePosition2<?>, T> groupFn, Supplier<T> seedFn) {
        return callingContextTree.foldByKind(groupFn, seedFn);
    }

    @Override
    public Set<String> getStackNames() {
        return callingContextTree.getStackNames();
    }

    @Override
    public List<List<CallContextLeaf>> findLeafNodes() {
        return callingContextTree.findLeafNodes();
    }
}
