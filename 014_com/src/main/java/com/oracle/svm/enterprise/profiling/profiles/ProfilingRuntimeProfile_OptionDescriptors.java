/*
 * Describes the three runtime options declared in ProfilingRuntimeProfile.Options to the Graal
 * option system: the dump file path, the dump period, and verbose dump reporting. Each is a Debug,
 * experimental option. Lookup is by exact option name, and iteration yields the same three
 * descriptors in a fixed order.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

// CheckStyle: stop
// @formatter:off
public class ProfilingRuntimeProfile_OptionDescriptors implements OptionDescriptors {

    /**
     * Builds a new descriptor on every call. The help text, type and key given here must match the
     * fields in Options, because the key object is what links a descriptor to its value.
     */
    @Override
    public OptionDescriptor get(String value) {
        switch(value) {
            case "ProfilesDumpFile": {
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
            }
            // The help text says any value below one disables periodic dumps. The startup hook
            // does this silently for -1 and prints a warning for every other value of zero or
            // less.
            case "ProfilingDumpPeriod": {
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
            }
            case "ProfilingDumpVerbose": {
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
            }
        }
        // An unknown or misspelled option name returns null rather than throwing.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The iterator keeps no state beyond a counter. Each call to next creates its descriptor
        // through get, so the names here must match get's cases exactly.
        return new Iterator<OptionDescriptor>() {
            int usageCount = 0;
            public boolean hasNext() {
                // The limit of 3 must equal the number of cases in next; adding an option means
                // changing both.
                return usageCount < 3;
            }
            public OptionDescriptor next() {
                switch (usageCount++) {
                    case 0 : return ProfilingRuntimeProfile_OptionDescriptors.this.get("ProfilesDumpFile");
                    case 1 : return ProfilingRuntimeProfile_OptionDescriptors.this.get("ProfilingDumpPeriod");
                    case 2 : return ProfilingRuntimeProfile_OptionDescriptors.this.get("ProfilingDumpVerbose");
                    // After the three descriptors, next throws NoSuchElementException, as the
                    // Iterator contract requires once hasNext is false.
                    default : throw new NoSuchElementException();
                }
            }
        };
    }
}
