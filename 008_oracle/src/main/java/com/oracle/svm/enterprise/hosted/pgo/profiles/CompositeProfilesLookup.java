/*
 * Answers each profile query from one of two metadata-backed lookups, preferring the primary.
 * Every query method wraps its call in a function and hands it to firstPresent, which applies it
 * to the primary lookup when one exists and to the fallback only when the primary is null.
 */
package com.oracle.svm.enterprise.hosted.pgo.profiles;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.profiling.ProfilingStatistics;
import com.oracle.svm.enterprise.profiling.metadata.cctree.CallTreeLeaf;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.MethodBciPosition;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Allows the use of two {@link MetadataProfilesLookup} with a preferential order.
 */
public final class CompositeProfilesLookup implements PGOProfilesLookup {

    /**
     * May be null; when it is, every query is answered by the fallback lookup.
     */
    private final MetadataProfilesLookup primaryLookup;
    /**
     * May be null; if both lookups are null, every query returns an empty Optional.
     */
    private final MetadataProfilesLookup fallbackLookup;

    @Platforms(Platform.HOSTED_ONLY.class)
    public CompositeProfilesLookup(MetadataProfilesLookup primaryLookup, MetadataProfilesLookup fallbackLookup) {
        this.primaryLookup = primaryLookup;
        this.fallbackLookup = fallbackLookup;
    }

    /**
     * Returns null rather than throwing when no profiles lookup was registered, so callers must
     * check for it; the registered instance need not be a composite.
     */
    public static PGOProfilesLookup lookupSingleton() {
        return ImageSingletons.contains(PGOProfilesLookup.class) ? ImageSingletons.lookup(PGOProfilesLookup.class) : null;
    }

    @Override
    public Optional<SourcedProfile<Long>> getCallCountProfile(HostedMethod method) {
        return firstPresent((lookup) -> lookup.getCallCountProfile(method));
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(List<MethodBciPosition> allocatedCallStack) {
        return firstPresent((lookup) -> lookup.getVirtualInvokeProfile(allocatedCallStack));
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getVirtualInvokeProfile(AnalysisMethod method, int bci) {
        // Passes method and bci unchanged to whichever lookup answers.
        return firstPresent((lookup) -> lookup.getVirtualInvokeProfile(method, bci));
    }

    @Override
    public Optional<SourcedProfile<long[]>> getConditionalProfile(List<MethodBciPosition> allocatedCallStack) {
        return firstPresent((lookup) -> lookup.getConditionalProfile(allocatedCallStack));
    }

    @Override
    public Optional<Long> getMonitorProfile(AnalysisType type) {
        return firstPresent((lookup) -> lookup.getMonitorProfile(type));
    }

    @Override
    public Optional<Map<AnalysisType, Long>> getMonitorProfiles() {
        // A method reference works here because firstPresent takes functions over the interface,
        // which both lookups implement.
        return firstPresent(PGOProfilesLookup::getMonitorProfiles);
    }

    @Override
    public Optional<long[]> getSample(CallTreeLeaf leaf) {
        return firstPresent((lookup) -> lookup.getSample(leaf));
    }

    @Override
    public Optional<Map<List<MethodBciPosition>, CallTreeLeaf>> getSamples() {
        return firstPresent(PGOProfilesLookup::getSamples);
    }

    @Override
    public Optional<ProfilingStatistics> getStatistics() {
        return firstPresent(PGOProfilesLookup::getStatistics);
    }

    /**
     * @return the {@link Optional} from {@link #primaryLookup}, or from {@link #fallbackLookup} if there is no
     * primary lookup (or empty if none)
     */
    private <T> Optional<T> firstPresent(Function<PGOProfilesLookup, Optional<T>> profileSupplier) {
        // Example: with a non-null primary whose query yields an empty Optional, map gives a
        // present Optional holding an empty one, so or is skipped and flatMap returns empty
        // without consulting the fallback. With a null primary and a null fallback, both steps are
        // empty and the result is empty.
        return Optional.ofNullable(primaryLookup) // the primary lookup, if there is one
                .map(profileSupplier) // get the primary lookup's profile
                .or( // if there is no primary lookup, get the fallback lookup's
                        () -> Optional.ofNullable(fallbackLookup).map(profileSupplier)
                )
                .flatMap(Function.identity()); // then flatten it to a single optional
    }

}
