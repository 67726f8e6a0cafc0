/*
 * Describes the single PGOPerfSourceMappings option to the option system. get returns its
 * descriptor by name, and the iterator yields that same descriptor exactly once. The option is a
 * String-typed, debug-level, experimental option whose descriptor binds it to the key declared in
 * PerfSourceMappingsFeature.ProfilingOptions.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

// Checkstyle: off
// @formatter:off
public class ProfilingOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Any other name falls through to null, while a null name throws NullPointerException from
        // the string switch.
        switch (value) {
            case "PGOPerfSourceMappings": {
                // A new descriptor object is built on each call, so repeated lookups return
                // distinct instances.
                return OptionDescriptor.create(
                        "PGOPerfSourceMappings",
                        OptionType.Debug,
                        String.class,
                        "Produce a file that contains the source mappings needed to use perf to produce profiles for PGO to this path.",
                        PerfSourceMappingsFeature.ProfilingOptions.class,
                        "PGOPerfSourceMappings",
                        PerfSourceMappingsFeature.ProfilingOptions.PGOPerfSourceMappings,
                        OptionStability.EXPERIMENTAL,
                        false,
                        "");
            }
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            // Counts descriptors handed out; hasNext is true only while none has been returned.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment means the first call returns the descriptor and sets i to 1,
                // and a second call matches no case and throws NoSuchElementException.
                switch (i++) {
                    case 0:
                        return get("PGOPerfSourceMappings");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
// @formatter:on
// Checkstyle: on
