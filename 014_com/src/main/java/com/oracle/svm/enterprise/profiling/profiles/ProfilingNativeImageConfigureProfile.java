/*
 * Builds a profile for the Native Image Configure tool from a profile document, or wraps metadata
 * and counters that are already built. The loading constructor first rewrites the collection's
 * entries so they fit the target application. It then derives metadata from those entries, with
 * counters stored in a list-backed store. Normalization is skipped unless the target value is
 * positive.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.adapters.IntegerConverter;
import com.oracle.svm.enterprise.profiling.collect.ProfileDocument;
import com.oracle.svm.enterprise.profiling.data.ListCounterStore;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingDetachedLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadataView;

public final class ProfilingNativeImageConfigureProfile extends ProfilingBaseProfile {
    /**
     * Creates new profile used by Native Image Configure tool.
     */
    public ProfilingNativeImageConfigureProfile(ProfilingDetachedLoader loader, ProfileDocument profileCollection) {
        final IntegerConverter adapter = new IntegerConverter();
        // Must run before buildMetadata: it replaces each kind's entry list with translated,
        // filtered entries that the metadata is then built from.
        assimilate(loader, adapter, profileCollection, false, false);

        // Assigned before buildMetadata because loader.loadNodes writes the counters into
        // profilingData.
        profilingData = new ListCounterStore();
        profilingMetadata = buildMetadata(loader, profileCollection, adapter);
    }

    /**
     * Creates a profile from already built metadata and counters.
     */
    public ProfilingNativeImageConfigureProfile(ProfilingMetadataView profilingMetadata, ListCounterStore profilingData) {
        super(profilingMetadata, profilingData);
    }

    @Override
    protected ProfilingBaseProfile newInstance(ProfilingMetadataView metadata, ListCounterStore mergedData) {
        return new ProfilingNativeImageConfigureProfile(metadata, mergedData);
    }

    /**
     * A target of zero would scale every counter to zero, and a negative one would make them
     * negative, so both return this profile unchanged.
     */
    @Override
    public ProfilingBaseProfile normalize(long value) {
        // Only a positive target value triggers the normalization.
        return value > 0 ? super.normalize(value) : this;
    }
}
