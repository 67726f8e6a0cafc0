/*
 * Describes the thirteen PGO options declared in PGOFeature.PGOOptions so the option system can
 * look them up by name and also list them. get builds a descriptor for one option name from a
 * fixed switch. The iterator walks its own index-to-name table and calls get for each entry. Both
 * switches must therefore name the same options, spelled exactly alike; otherwise next would hand
 * back null. No state is shared beyond each iterator's own index.
 */
package com.oracle.svm.enterprise.hosted.pgo.features;

import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class PGOOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Matching is by exact, case-sensitive string. Any other name, including one that differs
        // only in case, falls to the default branch and yields null instead of throwing. A null
        // name throws NullPointerException from the switch itself.
        switch (value) {
            case "AdoptedPGOEnabled" -> {
                // Each descriptor passes, in order, the option name, its OptionType, the value
                // class, the help text, the declaring class, the field name, the option key object
                // and its stability. The last two arguments are identical across all thirteen
                // entries. This option takes AccumulatingLocatableMultiOptionValue.Paths, the same
                // value class as PGOEnabled. It is one of only two Expert options here; the rest
                // are Debug.
                return OptionDescriptor.create("AdoptedPGOEnabled", OptionType.Expert, AccumulatingLocatableMultiOptionValue.Paths.class, "A comma-separated list of file paths containing the adopted profiles. We profile frequently used code (e.g., the Java standard library), and cache collected profiles. Adopted profiles then enable the PGO without the profiling. ", PGOFeature.PGOOptions.class, "AdoptedPGOEnabled", PGOFeature.PGOOptions.AdoptedPGOEnabled, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOAdoptedProfilesNormalizationValue" -> {
                // Long-valued, like PGOProfilesNormalizationValue. Per the help texts, this one
                // applies to adopted profiles and the other to collected profiles, so each kind
                // has its own value.
                return OptionDescriptor.create("PGOAdoptedProfilesNormalizationValue", OptionType.Debug, Long.class, "The value that will be used to normalize adopted profiles.", PGOFeature.PGOOptions.class, "PGOAdoptedProfilesNormalizationValue", PGOFeature.PGOOptions.PGOAdoptedProfilesNormalizationValue, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOContextSensitivityEnabled" -> {
                return OptionDescriptor.create("PGOContextSensitivityEnabled", OptionType.Debug, Boolean.class, "Enables context sensitivity in PGO.", PGOFeature.PGOOptions.class, "PGOContextSensitivityEnabled", PGOFeature.PGOOptions.PGOContextSensitivityEnabled, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGODumpLoadedIprofPath" -> {
                // String-valued; the help text makes it the path the merged profile is written to.
                return OptionDescriptor.create("PGODumpLoadedIprofPath", OptionType.Debug, String.class, "Once iprof files are loaded and merged, dump the resulting profile as an iprof file.", PGOFeature.PGOOptions.class, "PGODumpLoadedIprofPath", PGOFeature.PGOOptions.PGODumpLoadedIprofPath, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOEnableProfileNormalization" -> {
                return OptionDescriptor.create("PGOEnableProfileNormalization", OptionType.Debug, Boolean.class, "Enable/disable normalization of profiles.", PGOFeature.PGOOptions.class, "PGOEnableProfileNormalization", PGOFeature.PGOOptions.PGOEnableProfileNormalization, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOEnabled" -> {
                return OptionDescriptor.create("PGOEnabled", OptionType.Debug, AccumulatingLocatableMultiOptionValue.Paths.class, "A comma-separated list of files from which to read the data collected for profile-guided optimization of AOT compiled code (reads from default.iprof if nothing is specified). Each file must contain a single PGOProfiles object, serialized in JSON format, optionally compressed by gzip.", PGOFeature.PGOOptions.class, "PGOEnabled", PGOFeature.PGOOptions.PGOEnabled, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOExcludeProfiles" -> {
                // Takes a single String rather than a multi-value type, so any splitting into
                // several profile kinds is left to the code that reads the option.
                return OptionDescriptor.create("PGOExcludeProfiles", OptionType.Debug, String.class, "Do not use dynamically collected profiles of CALL_COUNT, VIRTUAL_INVOKE, CONDITIONAL, MONITOR, or SAMPLER.", PGOFeature.PGOOptions.class, "PGOExcludeProfiles", PGOFeature.PGOOptions.PGOExcludeProfiles, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOIgnoreVersionCheck" -> {
                return OptionDescriptor.create("PGOIgnoreVersionCheck", OptionType.Debug, Boolean.class, "Prevent PGO run from failing if the profile version is not correct, and apply profiles on a best-effort basis.", PGOFeature.PGOOptions.class, "PGOIgnoreVersionCheck", PGOFeature.PGOOptions.PGOIgnoreVersionCheck, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOPrintProfileQuality" -> {
                return OptionDescriptor.create("PGOPrintProfileQuality", OptionType.Debug, Boolean.class, "Print the quality metrics (relevance and applicability) for the provided profiles i.e. iprof file(s).", PGOFeature.PGOOptions.class, "PGOPrintProfileQuality", PGOFeature.PGOOptions.PGOPrintProfileQuality, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOPrintProfileQualityDetails" -> {
                return OptionDescriptor.create("PGOPrintProfileQualityDetails", OptionType.Debug, Boolean.class, "Print a list of all calling-contexts that are dropped while loading profiles, as well as all contexts for which no profiles where found. NOTE: this is very verbose.", PGOFeature.PGOOptions.class, "PGOPrintProfileQualityDetails", PGOFeature.PGOOptions.PGOPrintProfileQualityDetails, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOProfilesNormalizationValue" -> {
                return OptionDescriptor.create("PGOProfilesNormalizationValue", OptionType.Debug, Long.class, "The value that will be used to normalize collected profiles.", PGOFeature.PGOOptions.class, "PGOProfilesNormalizationValue", PGOFeature.PGOOptions.PGOProfilesNormalizationValue, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGORemoveMonitorFields" -> {
                // Expert, like AdoptedPGOEnabled. Here it sits between
                // PGOProfilesNormalizationValue and PGOTraceProfileComparison, but the iterator
                // yields it last.
                return OptionDescriptor.create("PGORemoveMonitorFields", OptionType.Expert, Boolean.class, "Remove the monitor field from types if the profiling information indicates that no synchronization is needed.", PGOFeature.PGOOptions.class, "PGORemoveMonitorFields", PGOFeature.PGOOptions.PGORemoveMonitorFields, OptionStability.EXPERIMENTAL, false, "");
            }
            case "PGOTraceProfileComparison" -> {
                return OptionDescriptor.create("PGOTraceProfileComparison", OptionType.Debug, Boolean.class, "Trace when legacy and replacement PGO profiles return different profiles.", PGOFeature.PGOOptions.class, "PGOTraceProfileComparison", PGOFeature.PGOOptions.PGOTraceProfileComparison, OptionStability.EXPERIMENTAL, false, "");
            }
            // Unknown names return null, so a caller can probe this set without catching
            // exceptions.
            default -> {
                return null;
            }
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Anonymous iterator with its own cursor. Each call to iterator starts again from the
        // first option, and two iterations running at once do not disturb each other.
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            @Override
            public boolean hasNext() {
                // The bound 13 equals the number of case labels in get and in next. Adding an
                // option means raising this bound and adding a case to both switches.
                return index < 13;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment returns the current index and advances the cursor in one
                // step. For example, index 0 yields AdoptedPGOEnabled and leaves index at 1. Once
                // index reaches 13, every further call falls to default and throws, as Iterator
                // requires.
                return switch (index++) {
                    case 0 -> get("AdoptedPGOEnabled");
                    case 1 -> get("PGOAdoptedProfilesNormalizationValue");
                    case 2 -> get("PGOContextSensitivityEnabled");
                    case 3 -> get("PGODumpLoadedIprofPath");
                    case 4 -> get("PGOEnableProfileNormalization");
                    case 5 -> get("PGOEnabled");
                    case 6 -> get("PGOExcludeProfiles");
                    case 7 -> get("PGOIgnoreVersionCheck");
                    case 8 -> get("PGOPrintProfileQuality");
                    case 9 -> get("PGOPrintProfileQualityDetails");
                    case 10 -> get("PGOProfilesNormalizationValue");
                    case 11 -> get("PGOTraceProfileComparison");
                    // Listed last here, unlike its position in get. This table alone sets the
                    // listing order, while get matches purely by name.
                    case 12 -> get("PGORemoveMonitorFields");
                    default -> throw new NoSuchElementException();
                };
            }
        };
    }
}
