package com.oracle.svm.enterprise.profiling;

import org.graalvm.collections.LockFreePrefixTree;
import org.graalvm.nativeimage.ImageSingletons;

import jdk.graal.compiler.api.replacements.Fold;

/**
 * The sampling state of a running image: the tree of sampled calling contexts, and whether the
 * samples are taken asynchronously.
 */
public class ProfilingState {
    /**
     * The tree exists from construction on; reset empties it but keeps the object.
     */
    private final LockFreePrefixTree prefixTree = new LockFreePrefixTree(new LockFreePrefixTree.HeapAllocator());
    private final boolean asyncSamplingEnabled;

    public ProfilingState(boolean asyncSamplingEnabled) {
        this.asyncSamplingEnabled = asyncSamplingEnabled;
    }

    /**
     * The lookup is folded to a constant when the image is built, so the singleton must be
     * registered before code that calls this is compiled.
     */
    @Fold
    public static ProfilingState singleton() {
        return ImageSingletons.lookup(ProfilingState.class);
    }

    public LockFreePrefixTree getPrefixTree() {
        return prefixTree;
    }

    public boolean isAsyncSamplingEnabled() {
        return asyncSamplingEnabled;
    }

    /** Drops the samples taken so far. */
    public void reset() {
        // Only the samples go; the sampling mode stays as constructed.
        prefixTree.reset();
    }
}
