package com.oracle.svm.enterprise.hosted.aotprofiling;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import jdk.graal.compiler.api.replacements.Fold;
import org.graalvm.nativeimage.ImageSingletons;

/**
 * The receiver types that an instrumented run counted, by method and bytecode index; one instance
 * per image build, kept in the image singletons.
 */
public final class CollectedProfiles {

    /**
     * Keyed by method, then bytecode index, then receiver type; the value is how often that type
     * was seen there.
     */
    private final Map<AnalysisMethod, Map<Integer, Map<AnalysisType, Long>>> typeCounts = new ConcurrentHashMap<>();

    /**
     * Folded at build time, so compiled code gets the instance as a constant instead of a lookup.
     */
    @Fold
    public static CollectedProfiles instance() {
        return ImageSingletons.lookup(CollectedProfiles.class);
    }

    /**
     * The counts of each type seen at {@code bci} of {@code method}, or empty when the run
     * recorded none there.
     */
    public Optional<Map<AnalysisType, Long>> getTypeCounts(AnalysisMethod method, int bci) {
        // A method with no entries falls back to an empty map, so an unknown method and an unknown
        // index both give empty.
        return Optional.ofNullable(typeCounts.getOrDefault(method, Map.of()).get(bci));
    }
}
