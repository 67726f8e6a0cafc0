/*
 * Describes the single option ProfilesLCOVFile, declared in LcovSupport.ProfilingOptions, to the
 * compiler's option system. get strips any prefix through the container, then builds a new
 * descriptor for that one name and returns null for any other name. The iterator yields exactly
 * that descriptor by calling get. The container is created on first use and reused afterwards.
 */
package com.oracle.svm.enterprise.lcov;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class LcovOptionDescriptors implements OptionDescriptors {

    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        // Built on the first call and kept, so every descriptor made later refers to the same
        // container.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(LcovSupport.ProfilingOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        switch (getContainer().unprefixed(value)) {
            // A new descriptor is created on each call, with a String value, the Debug type and
            // experimental stability.
            case "ProfilesLCOVFile" : return OptionDescriptor.create("ProfilesLCOVFile",
                    OptionType.Debug,
                    java.lang.String.class,
                    "Specifies LCOV trace file path. The file is generated where the instrumented image is executed by default.",
                    getContainer(),
                    LcovSupport.ProfilingOptions.ProfilesLCOVFile,
                    "ProfilesLCOVFile",
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {

            int i = 0;

            @Override
            public boolean hasNext() {
                // True only while i is 0, which matches the single case in next. Adding an option
                // means raising this bound and adding a case.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0 : return LcovOptionDescriptors.this.get("ProfilesLCOVFile");
                    default:
                        // Once the one descriptor has been returned, next throws, as the Iterator
                        // contract requires.
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
