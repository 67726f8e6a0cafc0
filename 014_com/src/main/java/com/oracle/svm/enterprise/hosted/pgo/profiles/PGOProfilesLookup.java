package com.oracle.svm.enterprise.hosted.pgo.profiles;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.graalvm.nativeimage.ImageSingletons;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.framework.ProfilingImageHeapReason;
import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.JavaType;

/**
 * The profiles that a PGO build reads: from an .iprof file ({@link PGODataProfilesLookup}) or
 * predicted by a model ({@link PGOMLProfilesLookup}). The build registers one as an image
 * singleton. A profile a source does not have is empty.
 */
public interface PGOProfilesLookup {

    /** A profiled value and how it was obtained. */
    record ProfiledValue<T>(ProfileData.ProfileSource source, T value) {
    }

    static PGOProfilesLookup singleton() {
        return ImageSingletons.lookup(PGOProfilesLookup.class);
    }

    static PGOProfilesLookup singletonOrNull() {
        // For code that can run without a registered PGO source; callers must handle null.
        return ImageSingletons.contains(PGOProfilesLookup.class) ? singleton() : null;
    }

    Optional<ProfiledValue<Long>> getCallCountProfile(HostedMethod method);

    long getCallCountOrZero(HostedMethod method);

    boolean isExecuted(HostedMethod method);

    Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(BytecodePosition position);

    Optional<Map<AnalysisMethod, Long>> getVirtualInvokeMethodProfile(BytecodePosition position);

    Optional<ProfiledValue<long[]>> getConditionalProfile(BytecodePosition position);

    Optional<ProfiledValue<Long>> getTotalConditionalProfileValue(HostedMethod method);

    long getTotalConditionalProfileValueOrZero(HostedMethod method);

    Optional<Map<AnalysisType, Long>> getMonitorProfiles();

    boolean profileCategoryRecorded(String category);

    /**
     * A source that does not override the defaults below has no such profile, which reads as
     * empty.
     */
    default Optional<Map<JavaType, Long>> getInstanceofProfile(BytecodePosition position) {
        return Optional.empty();
    }

    default Optional<ProfiledValue<Long>> getFirstCallTimestampProfile(HostedMethod method) {
        return Optional.empty();
    }

    /**
     * Feeds PrefixTree; empty yields an empty tree with no hot contexts.
     */
    default Optional<Map<NodeSourcePosition, Long>> getSampleCounts() {
        return Optional.empty();
    }

    default Optional<List<ProfilingImageHeapReason>> getContextAugmentedHeapPaths() {
        return Optional.empty();
    }

    default Optional<List<Long>> getImageHeapAccessProfiles() {
        return Optional.empty();
    }

    /** Drops the profiles once the build no longer needs them. */
    default void clear() {
    }
}
