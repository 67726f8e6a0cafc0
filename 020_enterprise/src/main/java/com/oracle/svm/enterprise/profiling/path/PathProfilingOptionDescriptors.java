/*
 * Describes the two experimental boolean debug options ProfilingEnablePathProfiling and
 * ProfilingPathProfilingVerify, both declared in ProfilingPathProfilePhase.ProfilingOptions. get
 * looks up a descriptor by exact name and returns null for any other name, and the iterator asks
 * get for the two names in a fixed order.
 */
package com.oracle.svm.enterprise.profiling.path;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class PathProfilingOptionDescriptors implements OptionDescriptors {
    /**
     * Names match exactly, including case.
     */
    public OptionDescriptor get(String value) {
        switch (value) {
            case "ProfilingEnablePathProfiling" -> {

                return OptionDescriptor.create("ProfilingEnablePathProfiling", OptionType.Debug, java.lang.Boolean.class,
                                "Replace profiling counters with path-profiling counters.",
                                com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase.ProfilingOptions.class, "ProfilingEnablePathProfiling",
                                com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase.ProfilingOptions.ProfilingEnablePathProfiling, OptionStability.EXPERIMENTAL, false,
                                "");

            }
            case "ProfilingPathProfilingVerify" -> {

                return OptionDescriptor.create("ProfilingPathProfilingVerify", OptionType.Debug, java.lang.Boolean.class,
                                "Collect profiling counters, and verify that they match the path-profile counters.",
                                com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase.ProfilingOptions.class, "ProfilingPathProfilingVerify",
                                com.oracle.svm.enterprise.profiling.path.ProfilingPathProfilePhase.ProfilingOptions.ProfilingPathProfilingVerify, OptionStability.EXPERIMENTAL, false,
                                "");

            }
            default -> {

                // An unknown name gives null instead of an exception.
                return null;

            }
        }
    }

    public Iterator<OptionDescriptor> iterator() {

        return new Iterator<>() {

            // Each iterator keeps its own index, so separate iterators do not affect each other.
            int index = 0;

            public boolean hasNext() {

                // Must equal the number of cases in next; adding an option means raising this
                // bound and adding a case.
                return index < 2;

            }

            public OptionDescriptor next() {

                switch (index++) {
                    case 0 -> {
                        return PathProfilingOptionDescriptors.this.get("ProfilingEnablePathProfiling");
                    }
                    case 1 -> {
                        return PathProfilingOptionDescriptors.this.get("ProfilingPathProfilingVerify");
                    }
                    default -> {
                        // Reached on the third call, after hasNext has started returning false.
                        throw new NoSuchElementException();
                    }

                }

            }

        };

    }

}
