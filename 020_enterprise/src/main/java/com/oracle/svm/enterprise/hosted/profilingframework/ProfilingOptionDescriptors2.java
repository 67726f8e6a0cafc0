/*
 * Exposes the three hosted options declared in d.ProfilingOptions to the option system, both by
 * name and by enumeration. get maps each known option name to a descriptor holding the option's
 * type, help text, declaring class, field name and key, all marked as experimental debug options.
 * iterator yields the same three options in a fixed order by calling get with each name. get,
 * hasNext and next must therefore agree on the names and on the count.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class ProfilingOptionDescriptors2 implements OptionDescriptors {
    /**
     * Returns null for any name other than the three listed, so callers must handle an unknown
     * option name themselves.
     */
    public OptionDescriptor get(String value) {
        switch (value) {
            case "PGOUse32BitCounters":
                return OptionDescriptor.create(
                    "PGOUse32BitCounters",
                    OptionType.Debug,
                    Boolean.class,
                    "Use 32-bit counter values for PGO (default is 64-bit counter values)",
                    com.oracle.svm.enterprise.hosted.profilingframework.d.ProfilingOptions.class, "PGOUse32BitCounters", com.oracle.svm.enterprise.hosted.profilingframework.d.ProfilingOptions.PGOUse32BitCounters,
                            OptionStability.EXPERIMENTAL,
                            false,
                            "");
            case "PrintProfilingForest":
                return OptionDescriptor.create(
                    "PrintProfilingForest",
                    OptionType.Debug,
                    Boolean.class,
                    "Trace the state of the metadata forest after compilation.",
                    com.oracle.svm.enterprise.hosted.profilingframework.d.ProfilingOptions.class, "PrintProfilingForest", com.oracle.svm.enterprise.hosted.profilingframework.d.ProfilingOptions.PrintProfilingForest,
                            OptionStability.EXPERIMENTAL,
                            false,
                            "");
            case "ProfileInstanceOfTypes":
                return OptionDescriptor.create(
                    "ProfileInstanceOfTypes",
                    OptionType.Debug,
                    Boolean.class,
                    "Profile types for instanceof checks",
                    com.oracle.svm.enterprise.hosted.profilingframework.d.ProfilingOptions.class, "ProfileInstanceOfTypes", com.oracle.svm.enterprise.hosted.profilingframework.d.ProfilingOptions.ProfileInstanceOfTypes,
                            OptionStability.EXPERIMENTAL,
                            false,
                            "");
        }
        return null;
    }

    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next option to hand out; it is incremented before the switch, so it
            // keeps growing even when next throws.
            int i = 0;

            public boolean hasNext() {
                // The bound 3 must equal the number of cases in get and next; a smaller bound
                // would hide options, and a larger one would make next throw.
                return i < 3;
            }

            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("PGOUse32BitCounters");
                    case 1:
                        return get("PrintProfilingForest");
                    case 2:
                        return get("ProfileInstanceOfTypes");
                    default:
                        // Reached only when next is called after hasNext has returned false, for
                        // example on a fourth call when i is already 3.
                        throw new NoSuchElementException();
               }
            }
        };
    }
}
