/*
 * Describes the two ConcealedOptions keys to the option framework. get maps a possibly prefixed
 * name to a descriptor built on demand, and the iterator walks both names in a fixed order through
 * get.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// CheckStyle: stop
// @formatter:off
public class ProfilingOptions_ConcealedOptions_OptionDescriptors implements OptionDescriptors {

    /**
     * Created lazily on first use and reused; access is unsynchronized.
     */
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(ProfilingOptions.ConcealedOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // unprefixed strips the container's prefix before matching; any other name falls through
        // and returns null.
        switch (getContainer().unprefixed(value)) {
            case "IncludeCallingContextInMethodTimestampProfiles" -> {
                return OptionDescriptor.create("IncludeCallingContextInMethodTimestampProfiles", OptionType.Expert, Boolean.class, "If enabled, includes caller information in method timestamp profiles. This increases the granularity of profiling data, as partial calling contexts will be tracked.", getContainer(), ProfilingOptions.ConcealedOptions.IncludeCallingContextInMethodTimestampProfiles, "IncludeCallingContextInMethodTimestampProfiles", OptionStability.EXPERIMENTAL, false, "");
            }
            case "SamplingCollect" -> {
                return OptionDescriptor.create("SamplingCollect", OptionType.Debug, Boolean.class, "Perform profiling by sampling the AOT compiled code to collect data for profile-guided optimization.", getContainer(), ProfilingOptions.ConcealedOptions.SamplingCollect, "SamplingCollect", OptionStability.EXPERIMENTAL, false, "");
            }
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            // Position in the fixed list; the bound of 2 in hasNext must match the two cases in
            // next.
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 2;
            }

            public OptionDescriptor next() {
                // Post-increment advances even on the call that throws, so once both descriptors
                // are returned, every later call ends in NoSuchElementException.
                switch (i++) {
                    case 0:
                        return get("IncludeCallingContextInMethodTimestampProfiles");
                    case 1:
                        return get("SamplingCollect");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
