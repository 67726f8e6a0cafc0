package com.oracle.svm.enterprise.hosted.phases.priorityinline;

import com.oracle.graal.phases.preciseinline.priorityinline.InliningPolicy;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.Objects;
import java.util.function.Function;

/**
 * The inlining policy of hot compilations: the priority inliner of the CAI queue's hot suites
 * resolves the calling context of each compilation root through the sampled prefix tree.
 */
public class SubstrateInliningProvider extends InliningPolicy {
    private final HostedUniverse universe;
    private final Function<HostedMethod, PrefixTree.Cursor> contextProvider;

    public SubstrateInliningProvider(HostedUniverse universe, Function<HostedMethod, PrefixTree.Cursor> contextProvider) {
        // Both are required; a null fails at construction rather than at first use.
        this.universe = Objects.requireNonNull(universe);
        this.contextProvider = Objects.requireNonNull(contextProvider);
    }
}
