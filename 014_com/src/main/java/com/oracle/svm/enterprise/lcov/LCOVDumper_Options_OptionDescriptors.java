/*
 * Describes the single `ProfilesLCOVFile` option of `LCOVDumper.Options` to the option framework.
 * `get` resolves the bare name to a new descriptor bound to that key, and the iterator yields
 * exactly that one descriptor. The container wrapping `LCOVDumper.Options` is built on the first
 * request and reused.
 */
package com.oracle.svm.enterprise.lcov;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// Checkstyle: stop

// @formatter:off
@SuppressWarnings("all")
public class LCOVDumper_Options_OptionDescriptors implements OptionDescriptors {
    private OptionsContainer cachedContainer;
    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(LCOVDumper.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // Matching uses the container's unprefixed form of the name; any other name falls through
        // to null.
        switch (getContainer().unprefixed(value)) {
            case "ProfilesLCOVFile":
                return OptionDescriptor.create(
                    "ProfilesLCOVFile",
                    OptionType.Debug,
                    String.class,
                    "Specifies LCOV trace file path. The file is generated where the instrumented image is executed by default.",
                    getContainer(),
                    LCOVDumper.Options.ProfilesLCOVFile, "ProfilesLCOVFile",
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Only index 0 is valid: after one `next` call `hasNext` turns false, and any further
            // `next` throws `NoSuchElementException`.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("ProfilesLCOVFile");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
// @formatter:on
// Checkstyle: resume
