/*
 * Describes the single ProfilesIncludeException option to the option parser: get looks it up by
 * name, and the iterator yields just that descriptor.
 */
package com.oracle.svm.enterprise.profiling.framework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

// CheckStyle: stop
// Provider class to answer Option queries from OptionsParser
public class ProfileDumper_OptionDescriptors implements OptionDescriptors {
    /**
     * Any name other than the one option returns null.
     */
    public OptionDescriptor get(String value) {
        switch (value) {
            case "ProfilesIncludeException":
                return OptionDescriptor.create("ProfilesIncludeException", OptionType.Debug, Boolean.class, "If an exception happens during profile dumping, include it in the profile dump. Useful for debugging issues in shutdown hooks.",
                                ProfileDumper.Options.class, "ProfilesIncludeException", ProfileDumper.Options.ProfilesIncludeException, OptionStability.EXPERIMENTAL, false, "");
        }
        return null;
    }

    /**
     * The counter i ends iteration after one element. Each next call builds the descriptor anew
     * through get, and a second call throws NoSuchElementException.
     */
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            public boolean hasNext() {
                return i < 1;
            }

            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("ProfilesIncludeException");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
