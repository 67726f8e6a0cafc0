/*
 * Describes the nine profiling framework options to the Graal option system, each backed by an
 * option key in ProfilingOptionValues. A lookup goes through get, which matches the name against a
 * lazily created container's unprefixed form and builds a new descriptor for a known name, or
 * returns null otherwise. The iterator walks a fixed index sequence and calls get with each known
 * name. Because of this, the names in next and the cases in get must be kept in step whenever an
 * option is added or removed.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class ProfilingOptionDescriptors implements OptionDescriptors {
    /**
     * Set on the first call to getContainer and reused afterwards, so every descriptor built here
     * refers to the same container instance.
     */
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        // A null field means getContainer has not been called yet; once set, the field is never
        // reset.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The case labels hold bare option names, matched against the container's unprefixed form
        // of the requested name; nothing in this method caches the descriptors it builds.
        switch (getContainer().unprefixed(value)) {
            case "PGOUse32BitCounters":
                // Each descriptor pairs a name, option type, value class and help text with the
                // shared container and the matching key from ProfilingOptionValues; all nine are
                // experimental and take false and an empty string after the stability.
                return OptionDescriptor.create("PGOUse32BitCounters", OptionType.Debug, Boolean.class,
                        "Use 32-bit counter values for PGO (default is 64-bit counter values)", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.PGOUse32BitCounters, "PGOUse32BitCounters", OptionStability.EXPERIMENTAL, false, "");
            case "PrintProfilingForest":
                return OptionDescriptor.create("PrintProfilingForest", OptionType.Debug, Boolean.class,
                        "Trace the state of the metadata forest after compilation.", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.PrintProfilingForest, "PrintProfilingForest", OptionStability.EXPERIMENTAL, false, "");
            case "ProfileInstanceOfChecks":
                return OptionDescriptor.create("ProfileInstanceOfChecks", OptionType.Expert, Boolean.class,
                        "Tracks run-time types flowing through instanceof expression.", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.ProfileInstanceOfChecks, "ProfileInstanceOfChecks", OptionStability.EXPERIMENTAL, false, "");
            case "ProfileMethodTimestamps":
                return OptionDescriptor.create("ProfileMethodTimestamps", OptionType.Expert, Boolean.class,
                        "Assigns a sequence number to a method upon its first execution.", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.ProfileMethodTimestamps, "ProfileMethodTimestamps", OptionStability.EXPERIMENTAL, false, "");
            case "ProfilingEnableProfileDumpHooks":
                return OptionDescriptor.create("ProfilingEnableProfileDumpHooks", OptionType.Debug, Boolean.class,
                        "Dump the PGO profiles on shutdown.", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.ProfilingEnableProfileDumpHooks, "ProfilingEnableProfileDumpHooks", OptionStability.EXPERIMENTAL, false, "");
            case "ProfilingEnabled":
                return OptionDescriptor.create("ProfilingEnabled", OptionType.Debug, Boolean.class,
                        "Instrument AOT compiled code to collect data for profile-guided optimization into default.iprof file", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.ProfilingEnabled, "ProfilingEnabled", OptionStability.EXPERIMENTAL, false, "");
            case "ProfilingLCOV":
                return OptionDescriptor.create("ProfilingLCOV", OptionType.Debug, Boolean.class,
                        "Track the coverage for instrumented images in the LCOV format.", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.ProfilingLCOV, "ProfilingLCOV", OptionStability.EXPERIMENTAL, false, "");
            case "ProfilingPackagePrefixes":
                // This is the only option here with a String value rather than a Boolean one; its
                // help text expects a comma-separated list of prefixes.
                return OptionDescriptor.create("ProfilingPackagePrefixes", OptionType.Expert, String.class,
                        "A comma-separated list of package prefixes for which the PGO profiles are collected.", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.ProfilingPackagePrefixes, "ProfilingPackagePrefixes", OptionStability.EXPERIMENTAL, false, "");
            case "ProfilingRDPID":
                return OptionDescriptor.create("ProfilingRDPID", OptionType.Debug, Boolean.class,
                        "Use RDTSCP or RDPID if available to compute the index in the counter array. Setting this option to false ensures Knuth hashing is used instead.", getContainer(), com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptionValues.ProfilingRDPID, "ProfilingRDPID", OptionStability.EXPERIMENTAL, false, "");
            // An unknown name yields null rather than an exception, so callers can probe for
            // options this class does not define.
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next descriptor to return; it runs from 0 and reaches 9 once all nine
            // descriptors have been consumed.
            int i = 0;
            @Override
            public boolean hasNext() {
                // The bound 9 equals the number of cases in next. For example, with i at 8,
                // hasNext is true, and the ninth call returns the ProfilingRDPID descriptor and
                // leaves i at 9.
                return i < 9;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment picks the case for the current index and advances i even past
                // the end, so each call after exhaustion also throws.
                switch (i++) {
                    case 0: return get("PGOUse32BitCounters");
                    case 1: return get("PrintProfilingForest");
                    case 2: return get("ProfileInstanceOfChecks");
                    case 3: return get("ProfileMethodTimestamps");
                    case 4: return get("ProfilingEnableProfileDumpHooks");
                    case 5: return get("ProfilingEnabled");
                    case 6: return get("ProfilingLCOV");
                    case 7: return get("ProfilingPackagePrefixes");
                    case 8: return get("ProfilingRDPID");
                }
                // This is reached only when i was already 9 or more, that is, when next is called
                // after hasNext has returned false.
                throw new NoSuchElementException();
            }
        };
    }
}
