/*
 * Describes three experimental debug options, each taking a String, whose keys are fields of
 * SubstitutionChecksumRegistry.SubstitutionChecksumOptions. get maps an option name to a newly
 * created descriptor. iterator yields the same three by calling get in a fixed order.
 */
package com.oracle.svm.enterprise.hosted.substitute;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class SubstitutionOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Unknown names fall through to return null, while a null name throws
        // NullPointerException, as any switch on a null String does.
        switch (value) {
            case "SubstitutionChecksumResult":
                return OptionDescriptor.create("SubstitutionChecksumResult", OptionType.Debug, String.class,
                                "Instead of reporting substitution mismatches on the command line, write the result to the specified JSON file",
                                SubstitutionChecksumRegistry.SubstitutionChecksumOptions.class, "SubstitutionChecksumResult", SubstitutionChecksumRegistry.SubstitutionChecksumOptions.SubstitutionChecksumResult,
                                OptionStability.EXPERIMENTAL, false, "");
            case "VerifySubstitutionChecksum":
                return OptionDescriptor.create("VerifySubstitutionChecksum", OptionType.Debug, String.class,
                                "Verify substitution checksums in the specified directory", SubstitutionChecksumRegistry.SubstitutionChecksumOptions.class, "VerifySubstitutionChecksum",
                                SubstitutionChecksumRegistry.SubstitutionChecksumOptions.VerifySubstitutionChecksum, OptionStability.EXPERIMENTAL, false, "");
            case "WriteSubstitutionChecksum":
                return OptionDescriptor.create("WriteSubstitutionChecksum", OptionType.Debug, String.class, "Write substitution checksums to the specified directory",
                                SubstitutionChecksumRegistry.SubstitutionChecksumOptions.class, "WriteSubstitutionChecksum", SubstitutionChecksumRegistry.SubstitutionChecksumOptions.WriteSubstitutionChecksum,
                                OptionStability.EXPERIMENTAL, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound 3 must equal the number of cases in next and in get, so adding an
                // option means changing all three.
                return index < 3;
            }

            @Override
            public OptionDescriptor next() {
                // index advances on every call, including past the end, where
                // NoSuchElementException is thrown and hasNext stays false.
                switch (index++) {
                    case 0:
                        return get("SubstitutionChecksumResult");
                    case 1:
                        return get("VerifySubstitutionChecksum");
                    case 2:
                        return get("WriteSubstitutionChecksum");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
