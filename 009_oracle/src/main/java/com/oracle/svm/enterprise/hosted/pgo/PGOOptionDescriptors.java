/*
 * Serves each PGO option descriptor by exact name through get, and all of them in a fixed order
 * through iterator. get builds a new descriptor on every call. The iterator only walks a position
 * counter and asks get for the name at each position, so the names in both switches and the count
 * in hasNext must agree.
 */
package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.svm.core.option.LocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * Describes the eight PGO options declared in PGOFeature.PgoProfileOptions so the option parser can look
 * them up by name and enumerate them.
 */
public class PGOOptionDescriptors implements OptionDescriptors {

    /**
     * Matching is by exact, case-sensitive string, so any name not listed falls through to the
     * null return below.
     */
    @Override
    public OptionDescriptor get(String value) {
        // Keys must match the option field names exactly; the descriptor name, field name and
        // value field are repeated per case and must stay in sync with PGOFeature.PgoProfileOptions.
        switch (value) {
            // This option is the limit that InaccurateProfileRegistry.exceedsInaccurateLimit
            // compares the number of recorded contexts against.
            case "AllowedNumberOfInaccurateProfiles" :
                return OptionDescriptor.create("AllowedNumberOfInaccurateProfiles", OptionType.Debug, Integer.class, "Threshold for number of points with inaccurate profiles.", PGOFeature.PgoProfileOptions.class, "AllowedNumberOfInaccurateProfiles", PGOFeature.PgoProfileOptions.AllowedNumberOfInaccurateProfiles, false, "");
            case "EnablePGOContextSensitivity" :
                return OptionDescriptor.create("EnablePGOContextSensitivity", OptionType.Debug, Boolean.class, "Enables context sensitivity in PGO.", PGOFeature.PgoProfileOptions.class, "EnablePGOContextSensitivity", PGOFeature.PgoProfileOptions.EnablePGOContextSensitivity, false, "");
            case "InlineAllExplored" :
                return OptionDescriptor.create("InlineAllExplored", OptionType.Debug, Boolean.class, "Inline everything previously explored.", PGOFeature.PgoProfileOptions.class, "InlineAllExplored", PGOFeature.PgoProfileOptions.InlineAllExplored, false, "");
            case "PrintPGOStatistics" :
                return OptionDescriptor.create("PrintPGOStatistics", OptionType.Debug, Boolean.class, "Print hit, miss and partial match counts after comparision with collected profiles. It is used for testing.", PGOFeature.PgoProfileOptions.class, "PrintPGOStatistics", PGOFeature.PgoProfileOptions.PrintPGOStatistics, false, "");
            // Unlike the other options, this one takes a multi-valued string type, so it can hold
            // several file names.
            case "ProfilesUse" :
                return OptionDescriptor.create("ProfilesUse", OptionType.Debug, LocatableMultiOptionValue.Strings.class, "A comma-separated list of files from which to read the data collected for profile-guided optimization of AOT compiled code (reads from default.iprof if nothing is specified)", PGOFeature.PgoProfileOptions.class, "ProfilesUse", PGOFeature.PgoProfileOptions.ProfilesUse, false, "");
            case "ProfilingPointRequiredHitCount" :
                return OptionDescriptor.create("ProfilingPointRequiredHitCount", OptionType.Debug, Integer.class, "Lower bound for point hit count when compared to collected profiles. It is used for testing.", PGOFeature.PgoProfileOptions.class, "ProfilingPointRequiredHitCount", PGOFeature.PgoProfileOptions.ProfilingPointRequiredHitCount, false, "");
            case "VerificationDumpFile" :
                return OptionDescriptor.create("VerificationDumpFile", OptionType.Debug, String.class, "Value should point to a file where we dump the output of the verification phase if mismatches were encountered.", PGOFeature.PgoProfileOptions.class, "VerificationDumpFile", PGOFeature.PgoProfileOptions.VerificationDumpFile, false, "");
            case "VerifyPGOProfiles" :
                return OptionDescriptor.create("VerifyPGOProfiles", OptionType.Debug, Boolean.class, "Turn on a verification phase to check all probabilities injected in nodes match profiles.", PGOFeature.PgoProfileOptions.class, "VerifyPGOProfiles", PGOFeature.PgoProfileOptions.VerifyPGOProfiles, false, "");
            default:
                break;
        }
        // Null tells the caller this set holds no option by that name.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call to iterator() returns a new iterator starting at position 0, so separate
        // iterations do not interfere.
        return new Iterator<OptionDescriptor>() {
            int position = 0;

            @Override
            public boolean hasNext() {
                // 8 must equal the number of cases in nextDescriptor. An option added to get
                // without a new position and a higher count would be left out of iteration.
                return position < 8;
            }

            @Override
            public OptionDescriptor next() {
                return nextDescriptor();
            }

            OptionDescriptor nextDescriptor() {
                // Post-increment reads the position and then advances it, so the first call
                // returns case 0. Once position reaches 8, hasNext is false. Calling next anyway
                // hits default and throws NoSuchElementException, as Iterator requires.
                switch (position++) {
                    case 0:
                    return PGOOptionDescriptors.this.get("AllowedNumberOfInaccurateProfiles");
                    case 1:
                    return PGOOptionDescriptors.this.get("EnablePGOContextSensitivity");
                    case 2:
                    return PGOOptionDescriptors.this.get("InlineAllExplored");
                    case 3:
                    return PGOOptionDescriptors.this.get("PrintPGOStatistics");
                    case 4:
                    return PGOOptionDescriptors.this.get("ProfilesUse");
                    case 5:
                    return PGOOptionDescriptors.this.get("ProfilingPointRequiredHitCount");
                    case 6:
                    return PGOOptionDescriptors.this.get("VerificationDumpFile");
                    case 7:
                    return PGOOptionDescriptors.this.get("VerifyPGOProfiles");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }

}
