/*
 * Describes UseOldProfilingFramework to the option system. get returns its descriptor by name, and
 * iterator yields that descriptor once.
 */
package com.oracle.svm.enterprise.hosted.profiling.features;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class ProfilingOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "UseOldProfilingFramework" -> {
                // The key is tied to its field in ProfilingFeature.Options. It is marked as an
                // experimental debug option, with false as the deprecated flag and an empty
                // deprecation message.
                return OptionDescriptor.create(
                                "UseOldProfilingFramework",
                                OptionType.Debug,
                                Boolean.class,
                                "Use the old profiling framework to instrument the image.",
                                ProfilingFeature.Options.class,
                                "UseOldProfilingFramework",
                                ProfilingFeature.Options.UseOldProfilingFramework,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            }
            default -> {
                // Any other name yields null, meaning this table does not describe it.
                return null;
            }
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Yields the one descriptor; the other profiling options are 014's ProfilingOptions, whose
        // table describes them. hasNext's bound must match the number of cases in next.
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment makes the first call return descriptor 0. Any further call throws
                // NoSuchElementException, as the Iterator contract requires once hasNext is false.
                int i = index++;
                return switch (i) {
                    case 0 -> get("UseOldProfilingFramework");
                    default -> throw new NoSuchElementException();
                };
            }
        };
    }
}
