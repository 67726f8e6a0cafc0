package com.oracle.svm.enterprise.profiling.metadata.cctree;

import com.oracle.svm.enterprise.profiling.MatchStatistics;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public interface CallContextTreeApi {
    MatchStatistics getSharedData();

    /**
     * Tries to find specific call context. In case of failure, return the deepest node found along
     * the path.
     */
    CallContextLookup find(List<CodePosition2<?>> data);

    /**
     * Collects all subtrees with elements as leaves and collapse all parent nodes into one. As a
     * result, we get a set of call stacks with stack information for each one. In other words, the
     * list contains one entry per kind, where each entry maps a stack descriptor to actual stack.
     */
    <T> List<Map<T, CallContextLeaf>> foldByKind(BiFunction<T, CodePosition2<?>, T> keyInit, Supplier<T> valueFactory);

    /**
     * Returns a set of string stack descriptors, where each one is "caller1<caller2". As an
     * example, there can be "m1", "m1<m2", "m1<m2<m3", "m4", "m4<m3", "m4<m5", "m4<m5<m3", and so on.
     */
    Set<String> getStackNames();

    /**
     * Returns all leaf nodes from the call tree.
     */
    List<List<CallContextLeaf>> findLeafNodes();
}
