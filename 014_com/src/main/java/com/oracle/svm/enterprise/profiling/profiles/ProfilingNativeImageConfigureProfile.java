package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.adapters.DetachedProfileAdapter;
import com.oracle.svm.enterprise.profiling.collect.ProfileCollection;
import com.oracle.svm.enterprise.profiling.data.MutableProfilingData;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingDetachedLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfilingMetadata;

public final class ProfilingNativeImageConfigureProfile extends ProfilingBaseProfile {
    /**
     * Creates new profile used by Native Image Configure tool.
     */
    public ProfilingNativeImageConfigureProfile(ProfilingDetachedLoader loader, ProfileCollection profileCollection) {
        final DetachedProfileAdapter adapter = new DetachedProfileAdapter();
        // Assimilation must run before the metadata is built, because building reads the filtered
        // and adapted entries.
        ProfilingBaseProfile.assimilate(loader, adapter, profileCollection, false, false);

        // The data store must exist before buildMetadata, which loads counters into it.
        profilingData = new MutableProfilingData();
        profilingMetadata = buildMetadata(loader, profileCollection, adapter);
    }

    /**
     * Creates a profile from already built metadata and counters.
     */
    public ProfilingNativeImageConfigureProfile(ProfilingMetadata profilingMetadata, MutableProfilingData profilingData) {
        super(profilingMetadata, profilingData);
    }

    @Override
    protected ProfilingBaseProfile newInstance(ProfilingMetadata metadata, MutableProfilingData mergedData) {
        return new ProfilingNativeImageConfigureProfile(metadata, mergedData);
    }

    @Override
    public ProfilingBaseProfile normalize(long value) {
        // Only a positive target value triggers the normalization.
        return value > 0 ? super.normalize(value) : this;
    }
}
