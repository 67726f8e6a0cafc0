package com.oracle.svm.enterprise.profiling.profiles;

import com.oracle.svm.enterprise.profiling.adapters.ProfileAdapter;
import com.oracle.svm.enterprise.profiling.collect.ProfileCollector;
import com.oracle.svm.enterprise.profiling.data.ProfileData2;
import com.oracle.svm.enterprise.profiling.loaders.ProfilingDetachedLoader;
import com.oracle.svm.enterprise.profiling.metadata.ProfileMetadata;

/**
 * This is the profile derived from the configure profile.
 * */
public final class ProfilingNativeImageConfigureProfile extends ProfilingBaseProfile{

    /** Creates a profile, given a {@link ProfilingDetachedLoader loaded} configure profile. */
    public ProfilingNativeImageConfigureProfile(ProfilingDetachedLoader originalProfile, ProfileCollector profileCollector) {
        // The adapter is shared by assimilate and buildMetadata, so both read the loaded profile
        // the same way.
        ProfileAdapter adapter = new ProfileAdapter();
        // The loaded profile is assimilated first. buildMetadata then runs on the same original
        // profile and collector.
        this.assimilate(originalProfile, adapter, profileCollector);

        // As there's no profiling counts to consider, the data is empty.
        this.profilingData = new ProfileData2();

        // For configure profiles, the metadata is built from the loaded profile.
        this.profilingMetadata = this.buildMetadata(originalProfile, profileCollector, adapter);
    }

    /**
     * Constructor given the profile's metadata and data.
     *
     * @param metadata profile's metadata.
     * @param data profile's data.
     * */
    public ProfilingNativeImageConfigureProfile(ProfileMetadata metadata, ProfileData2 data) {
        super(metadata, data);
    }

    @Override
    protected ProfilingBaseProfile newInstance(ProfileMetadata profileMetadata, ProfileData2 data) {
        return new ProfilingNativeImageConfigureProfile(profileMetadata, data);
    }
}
