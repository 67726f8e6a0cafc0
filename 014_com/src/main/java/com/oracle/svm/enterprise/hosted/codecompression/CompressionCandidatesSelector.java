package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Set;

import org.graalvm.nativeimage.ImageSingletons;

/**
 * Selects the methods that are candidates for code compression.
 */
public abstract class CompressionCandidatesSelector {

    public static CompressionCandidatesSelector singleton() {
        return ImageSingletons.lookup(CompressionCandidatesSelector.class);
    }

    /**
     * @param metaAccess meta access for scanning the methods
     * @return the set of methods whose compilations can be compressed. Compilations that contain
     *         direct calls, method pointers or data section references are later filtered out
     *         from this selection.
     */
    public abstract Set<HostedMethod> selectCandidates(HostedMetaAccess metaAccess);
}
