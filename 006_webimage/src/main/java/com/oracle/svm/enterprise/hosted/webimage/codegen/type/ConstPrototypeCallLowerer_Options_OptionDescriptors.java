/*
 * Exposes the one option declared in ConstPrototypeCallLowerer.Options, ConstantPrototypeCalls, to
 * the options framework. get matches a name against that option and builds its descriptor,
 * returning null for any other name. The iterator yields that same descriptor once by calling get.
 * Both share the container that getContainer creates on first use.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Provides static access to
 * {@link com.oracle.svm.enterprise.hosted.webimage.codegen.type.ConstPrototypeCallLowerer.Options}
 * as an {@link OptionDescriptors} object to the framework.
 */
public class ConstPrototypeCallLowerer_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Stays null until the first getContainer call, then holds the container that every descriptor
     * built by get refers to.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(ConstPrototypeCallLowerer.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The name is matched after the container's unprefixed conversion, so the case lists only
        // the bare option name.
        switch (getContainer().unprefixed(value)) {
            case "ConstantPrototypeCalls":
                // A new descriptor is built on each lookup, repeating the type, value class and
                // help text of the @Option annotation.
                return OptionDescriptor.create("ConstantPrototypeCalls", OptionType.Debug, Boolean.class,
                                "Create constants for some prototype calls. Results in smaller code size.", getContainer(), ConstPrototypeCallLowerer.Options.ConstantPrototypeCalls,
                                "ConstantPrototypeCalls", OptionStability.EXPERIMENTAL, false, "");
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 1;

            }

            @Override
            public OptionDescriptor next() {
                // i counts descriptors already returned: the first call sees 0 and returns the
                // option, and any later call sees 1 or more and throws NoSuchElementException, in
                // line with hasNext.
                switch (i++) {
                    case 0:
                        return ConstPrototypeCallLowerer_Options_OptionDescriptors.this.get("ConstantPrototypeCalls");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
