package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.core.option.HostedOptionKey;

/** How {@link LayoutCodeCache} orders the methods in the code section. */
public final class CodeLayoutOptions {
    public enum LayoutOptimizer {
        /** Hottest methods first. */
        SortByHotness,
        /** Methods joined along their heaviest call edges. */
        ClusterByEdges,
        /** Each method followed by its most called callees. */
        ClosestIsBest
    }

    public static final class Options {
        public static final HostedOptionKey<LayoutOptimizer> CodeSectionLayoutOptimization = new HostedOptionKey<>(LayoutOptimizer.SortByHotness);
    }
}
