/*
 * Describes the three debug options declared in ProfilingRuntimeProfile.Options to the Graal
 * options framework. get maps an option name to a descriptor. iterator yields the same three
 * options in a fixed order by calling get, so both routes give matching descriptors.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class ProfilingRuntimeProfile_OptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Names match exactly and case-sensitively, and any other name returns null rather than
        // throwing. Each call builds a new descriptor object, so two lookups of the same name do
        // not return the same instance.
        switch (value) {
            case "ProfilesDumpFile" :
                return OptionDescriptor.create(
                    "ProfilesDumpFile",
                    OptionType.Debug,
                    String.class,
                    "Value should point to a profile dump file.",
                    ProfilingRuntimeProfile.Options.class,
                    "ProfilesDumpFile",
                    ProfilingRuntimeProfile.Options.ProfilesDumpFile,
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            // The descriptor only records the type Integer; the range in the help text is not
            // checked here. Going by that text, 60 would mean a dump every 60 seconds, and 0 or -5
            // would mean no timed dumps.
            case "ProfilingDumpPeriod" :
                return OptionDescriptor.create(
                    "ProfilingDumpPeriod",
                    OptionType.Debug,
                    Integer.class,
                    "Integer greater than zero representing the duration in seconds that will be used to trigger a profile dump. Any integer less than one disables periodic dumps.",
                    ProfilingRuntimeProfile.Options.class,
                    "ProfilingDumpPeriod",
                    ProfilingRuntimeProfile.Options.ProfilingDumpPeriod,
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            case "ProfilingDumpVerbose" :
                return OptionDescriptor.create(
                    "ProfilingDumpVerbose",
                    OptionType.Debug,
                    Boolean.class,
                    "Emit a message to stderr after dumping a profile.",
                    ProfilingRuntimeProfile.Options.class,
                    "ProfilingDumpVerbose",
                    ProfilingRuntimeProfile.Options.ProfilingDumpVerbose,
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // index counts the descriptors already returned. The limit of 3 in hasNext must equal
            // the number of cases in next, or iteration stops early or throws.
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < 3;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment means the switch sees the old value: the first call returns
                // ProfilesDumpFile and leaves index at 1. Once index passes 2, no case matches and
                // NoSuchElementException is thrown, while index keeps growing.
                switch(index++) {
                    case 0:
                        return get("ProfilesDumpFile");
                    case 1:
                        return get("ProfilingDumpPeriod");
                    case 2:
                        return get("ProfilingDumpVerbose");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
