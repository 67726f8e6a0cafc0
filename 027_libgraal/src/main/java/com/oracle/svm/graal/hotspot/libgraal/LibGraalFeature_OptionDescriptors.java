/*
 * Describes one boolean debug option to the Graal options framework, which can find it by exact
 * name or by iterating over it. The iterator calls get with the same name, so both paths build the
 * descriptor the same way.
 */
package com.oracle.svm.graal.hotspot.libgraal;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class LibGraalFeature_OptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // The match is exact and case-sensitive, and any other name gives null rather than an
        // exception.
        switch (value) {
            case "CrashAtIsFatal": return OptionDescriptor.create("CrashAtIsFatal", OptionType.Debug, Boolean.class, "Converts an exception triggered by the CrashAt option into a fatal error if a non-null pointer was passed in the _fatal option to JNI_CreateJavaVM. This option exists for the purpose of testing fatal error handling in libgraal.", LibGraalFeature.Options.class, "CrashAtIsFatal", LibGraalFeature.Options.CrashAtIsFatal, false);
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts the descriptors handed out so far. The bound of 1 in hasNext must equal the
            // number of cases in next.
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("CrashAtIsFatal");
                    // After the single descriptor, next throws, as the Iterator contract requires.
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
