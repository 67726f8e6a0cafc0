/*
 * Describes the profiling options to the Graal option system by building an OptionDescriptor for
 * each option name. Each descriptor ties the name to its key field on ProfilingOptions, its
 * category, its value class, help text and stability. get normalizes the requested name through
 * the shared container and builds a new descriptor on every call. The iterator walks the same
 * eleven names in a fixed order and delegates to get, so the name lists in both methods must be
 * kept in step.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Lookup is by name only, and a name this class does not know yields null instead of throwing.
 */
public class ProfilingOptions_OptionDescriptors implements OptionDescriptors {
    /**
     * Set on the first getContainer call and returned by every later call; get passes it into each
     * descriptor it creates.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // Lazy creation, so no container exists until the first lookup or iteration.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(ProfilingOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String str) {
        // The container normalizes the name before matching, so the cases compare against bare
        // option names.
        switch (getContainer().unprefixed(str)) {
            case "PGOUse32BitCounters":
                // Arguments are, in order: option name, category, value class, help text,
                // container, the key that holds the value, field name on ProfilingOptions,
                // stability, a false deprecated flag and an empty deprecation message. Every case
                // below uses the same layout.
                return OptionDescriptor.create(
                        "PGOUse32BitCounters",
                        OptionType.Debug,
                        Boolean.class,
                        "Use 32-bit counter values for PGO (default is 64-bit counter values)",
                        getContainer(),
                        ProfilingOptions.PGOUse32BitCounters,
                        "PGOUse32BitCounters",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "PrintAccessedCAHPsStats":
                return OptionDescriptor.create(
                        "PrintAccessedCAHPsStats",
                        OptionType.Debug,
                        Boolean.class,
                        "Dump accessed-CAHP statistics into iprof imageHeapAccessProfiles entries.",
                        getContainer(),
                        ProfilingOptions.PrintAccessedCAHPsStats,
                        "PrintAccessedCAHPsStats",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "PrintProfilingForest":
                return OptionDescriptor.create(
                        "PrintProfilingForest",
                        OptionType.Debug,
                        Boolean.class,
                        "Trace the state of the metadata forest after compilation.",
                        getContainer(),
                        ProfilingOptions.PrintProfilingForest,
                        "PrintProfilingForest",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            // Expert category rather than Debug, like ProfileMethodTimestamps and
            // ProfilingPackagePrefixes; every other option here is Debug.
            case "ProfileInstanceOfChecks":
                return OptionDescriptor.create(
                        "ProfileInstanceOfChecks",
                        OptionType.Expert,
                        Boolean.class,
                        "Tracks run-time types of values that are tested in instanceof expressions.",
                        getContainer(),
                        ProfilingOptions.ProfileInstanceOfChecks,
                        "ProfileInstanceOfChecks",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "ProfileMethodTimestamps":
                return OptionDescriptor.create(
                        "ProfileMethodTimestamps",
                        OptionType.Expert,
                        Boolean.class,
                        "Assigns a sequence number to a method upon its first execution.",
                        getContainer(),
                        ProfilingOptions.ProfileMethodTimestamps,
                        "ProfileMethodTimestamps",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "ProfileObjectAccesses":
                return OptionDescriptor.create(
                        "ProfileObjectAccesses",
                        OptionType.Debug,
                        Boolean.class,
                        "Tracks the run-time accesses to the objects stored in the image heap.",
                        getContainer(),
                        ProfilingOptions.ProfileObjectAccesses,
                        "ProfileObjectAccesses",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "ProfilingEnableProfileDumpHooks":
                return OptionDescriptor.create(
                        "ProfilingEnableProfileDumpHooks",
                        OptionType.Debug,
                        Boolean.class,
                        "Dump the PGO profiles on shutdown.",
                        getContainer(),
                        ProfilingOptions.ProfilingEnableProfileDumpHooks,
                        "ProfilingEnableProfileDumpHooks",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "ProfilingEnabled":
                return OptionDescriptor.create(
                        "ProfilingEnabled",
                        OptionType.Debug,
                        Boolean.class,
                        "Instrument AOT compiled code to collect data for profile-guided optimization into default.iprof file",
                        getContainer(),
                        ProfilingOptions.ProfilingEnabled,
                        "ProfilingEnabled",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "ProfilingLCOV":
                return OptionDescriptor.create(
                        "ProfilingLCOV",
                        OptionType.Debug,
                        Boolean.class,
                        "Track the coverage for instrumented images in the LCOV format.",
                        getContainer(),
                        ProfilingOptions.ProfilingLCOV,
                        "ProfilingLCOV",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            // The only option whose value class is String; every other case declares Boolean.
            case "ProfilingPackagePrefixes":
                return OptionDescriptor.create(
                        "ProfilingPackagePrefixes",
                        OptionType.Expert,
                        String.class,
                        "A comma-separated list of package prefixes for which the PGO profiles are collected.",
                        getContainer(),
                        ProfilingOptions.ProfilingPackagePrefixes,
                        "ProfilingPackagePrefixes",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
            case "ProfilingRDPID":
                return OptionDescriptor.create(
                        "ProfilingRDPID",
                        OptionType.Debug,
                        Boolean.class,
                        "Use RDTSCP or RDPID if available to compute the index in the counter array. Setting this option to false ensures Knuth hashing is used instead.",
                        getContainer(),
                        ProfilingOptions.ProfilingRDPID,
                        "ProfilingRDPID",
                        OptionStability.EXPERIMENTAL,
                        false,
                        ""
                );
        }
        // Names no case matches fall through to null. The iterator never reaches this, because it
        // asks only for names listed above.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call returns a fresh iterator with its own index, so iterations do not disturb one
        // another.
        return new Iterator<OptionDescriptor>() {
            // Index of the next descriptor to return, from 0 to 10.
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 11 equals the number of cases in get and in next, so adding an option
                // means raising it and adding a case in both places.
                return i < 11;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment moves the index forward before dispatch, so the first call sees 0
                // and leaves i at 1.
                switch (i++) {
                    case 0:
                        return get("PGOUse32BitCounters");
                    case 1:
                        return get("PrintAccessedCAHPsStats");
                    case 2:
                        return get("PrintProfilingForest");
                    case 3:
                        return get("ProfileInstanceOfChecks");
                    case 4:
                        return get("ProfileMethodTimestamps");
                    case 5:
                        return get("ProfileObjectAccesses");
                    case 6:
                        return get("ProfilingEnableProfileDumpHooks");
                    case 7:
                        return get("ProfilingEnabled");
                    case 8:
                        return get("ProfilingLCOV");
                    case 9:
                        return get("ProfilingPackagePrefixes");
                    case 10:
                        return get("ProfilingRDPID");
                    default:
                        // Reached once i has passed 10, which means next was called after hasNext
                        // returned false.
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
