/*
 * Describes the single hosted ProfilingRDPID option, declared in ProfilingCounters.RdpidOptions,
 * to the compiler's option framework, both by name lookup and by iteration. get builds a new
 * descriptor for a known name, and the iterator yields that same descriptor once, so get and the
 * iterator must be changed together when an option is added.
 */
package com.oracle.svm.enterprise.profiling.path;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class ProfilingOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Names are matched exactly and case-sensitively; any other name gives null rather than an
        // exception.
        return switch (value) {
            case "ProfilingRDPID" ->
                    OptionDescriptor.create(
                            "ProfilingRDPID",
                            OptionType.Debug,
                            Boolean.class,
                            """
                            Use RDTSCP or RDPID if available to compute the index in the counter \
                            array. Setting this option to false ensures Knuth hashing is used \
                            instead.""",
                            ProfilingCounters.RdpidOptions.class,
                            "ProfilingRDPID",
                            ProfilingCounters.RdpidOptions.ProfilingRDPID,
                            OptionStability.EXPERIMENTAL,
                            false,
                            "");
            default -> null;

        };
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound 1 equals the number of cases in get, so adding an option means raising
                // it and adding a case to next.
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                // index is incremented even when next throws, so repeated calls past the end keep
                // throwing NoSuchElementException.
                switch (index++) {
                    case 0:
                        return get("ProfilingRDPID");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
