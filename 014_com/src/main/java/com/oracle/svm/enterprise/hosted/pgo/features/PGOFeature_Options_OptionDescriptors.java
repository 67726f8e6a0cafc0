/*
 * Describes the nine PGO build options to the option system. get passes the name through the
 * container's unprefixed and maps it to a descriptor carrying its kind, value type, help text,
 * option key and stability. The iterator walks the same nine names in a fixed order by calling
 * get. Both paths share one lazily built container for PGOFeature.Options, and every descriptor is
 * handed that container.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * {@link OptionDescriptors} for the options declared inside {@link PGOFeature.Options}.
 */
public class PGOFeature_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Built on the first getContainer call and reused afterwards, so get and the descriptors it
     * creates see the container held in this field.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // A null field means no container exists yet. The first call fills it, and later calls
        // return the stored one.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(PGOFeature.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The name goes through the container's unprefixed before matching. The case labels must
        // spell each name exactly as the iterator passes it, or that iterated entry would come
        // back null.
        switch (getContainer().unprefixed(value)) {
            case "AdoptedPGOEnabled": {
                // The second argument marks this option and PGORemoveMonitorFields as Expert and
                // the rest as Debug. Path-list options use the Paths value type, flags use
                // Boolean, and single values use String.
                return OptionDescriptor.create("AdoptedPGOEnabled", OptionType.Expert, AccumulatingLocatableMultiOptionValue.Paths.class,
                                "A comma-separated list of file paths containing the adopted profiles. " +
    "We profile frequently used code (e.g., the Java standard library), and cache collected " +
    "profiles. Adopted profiles then enable the PGO without the profiling. ", getContainer(),
                                PGOFeature.Options.AdoptedPGOEnabled, "AdoptedPGOEnabled", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGODumpLoadedIprofPath": {
                return OptionDescriptor.create("PGODumpLoadedIprofPath", OptionType.Debug, String.class,
                                "Once iprof files are loaded and merged, dump the resulting profile as an iprof file.", getContainer(),
                                PGOFeature.Options.PGODumpLoadedIprofPath, "PGODumpLoadedIprofPath", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOEnabled": {
                // Declared with the same Paths value type as AdoptedPGOEnabled, so both take a
                // comma-separated list of files, as their help texts describe.
                return OptionDescriptor.create("PGOEnabled", OptionType.Debug, AccumulatingLocatableMultiOptionValue.Paths.class,
                                "A comma-separated list of files from which to read the data collected for profile-guided optimization of AOT compiled code (reads from default.iprof if nothing is specified). Each file must contain a single PGOProfiles object, serialized in JSON format, optionally compressed by gzip.",
                                getContainer(), PGOFeature.Options.PGOEnabled, "PGOEnabled", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOExcludeProfiles": {
                return OptionDescriptor.create("PGOExcludeProfiles", OptionType.Debug, String.class,
                                "Do not use dynamically collected profiles of CALL_COUNT, VIRTUAL_INVOKE, CONDITIONAL, INSTANCEOF, MONITOR, SAMPLER, " +
                                                "or IMAGE_HEAP_ACCESS.",
                                getContainer(), PGOFeature.Options.PGOExcludeProfiles, "PGOExcludeProfiles", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOIgnoreVersionCheck": {
                return OptionDescriptor.create("PGOIgnoreVersionCheck", OptionType.Debug, Boolean.class,
                                "Prevent PGO run from failing if the profile version is not correct, and apply profiles on a best-effort basis.", getContainer(),
                                PGOFeature.Options.PGOIgnoreVersionCheck, "PGOIgnoreVersionCheck", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOPrintProfileQuality": {
                return OptionDescriptor.create("PGOPrintProfileQuality", OptionType.Debug, Boolean.class,
                                "Print the quality metrics (relevance and applicability) for the provided profiles i.e. iprof file(s).", getContainer(),
                                PGOFeature.Options.PGOPrintProfileQuality, "PGOPrintProfileQuality", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOPrintProfileQualityDetails": {
                return OptionDescriptor.create("PGOPrintProfileQualityDetails", OptionType.Debug, Boolean.class,
                                "Print a list of all calling-contexts that are dropped while loading profiles, as well as all contexts for which no profiles where found. NOTE: this is very verbose.",
                                getContainer(), PGOFeature.Options.PGOPrintProfileQualityDetails, "PGOPrintProfileQualityDetails", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGORemoveMonitorFields": {
                return OptionDescriptor.create("PGORemoveMonitorFields", OptionType.Expert, Boolean.class,
                                "Remove the monitor field from types if the profiling information indicates that no synchronization is needed.", getContainer(),
                                PGOFeature.Options.PGORemoveMonitorFields, "PGORemoveMonitorFields", OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOTraceProfileComparison": {
                return OptionDescriptor.create("PGOTraceProfileComparison", OptionType.Debug, Boolean.class,
                                "Trace when legacy and replacement PGO profiles return different profiles.", getContainer(),
                                PGOFeature.Options.PGOTraceProfileComparison, "PGOTraceProfileComparison", OptionStability.EXPERIMENTAL, false, "");
            }
        }
        // A name that matches none of the nine cases gives null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Position of the next descriptor to return. It starts at 0 in each new iterator and
            // counts up to 9.
            int i = 0;
            @Override
            public boolean hasNext() {
                // The bound 9 equals the number of cases in next and in get. Adding an option
                // means raising this bound and adding a case to both switches.
                return i < 9;
            }
            @Override
            public OptionDescriptor next() {
                // Post-increment reads the current index and then advances it. The first call
                // returns case 0, AdoptedPGOEnabled, and leaves i at 1; the ninth call returns
                // PGOTraceProfileComparison and leaves i at 9.
                switch (i++) {
                    case 0: {
                        return get("AdoptedPGOEnabled");
                    }
                    case 1: {
                        return get("PGODumpLoadedIprofPath");
                    }
                    case 2: {
                        return get("PGOEnabled");
                    }
                    case 3: {
                        return get("PGOExcludeProfiles");
                    }
                    case 4: {
                        return get("PGOIgnoreVersionCheck");
                    }
                    case 5: {
                        return get("PGOPrintProfileQuality");
                    }
                    case 6: {
                        return get("PGOPrintProfileQualityDetails");
                    }
                    case 7: {
                        return get("PGORemoveMonitorFields");
                    }
                    case 8: {
                        return get("PGOTraceProfileComparison");
                    }
                    // Reached once i has passed 8, for example on a tenth call after hasNext has
                    // returned false.
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
