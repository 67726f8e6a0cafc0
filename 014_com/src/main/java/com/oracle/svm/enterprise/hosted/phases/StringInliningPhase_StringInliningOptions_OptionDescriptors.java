/*
 * Exposes the single option declared in StringInliningPhase.StringInliningOptions to the Graal
 * options framework. get strips any prefix through the container and builds a new descriptor for a
 * known name. The iterator walks the known names by calling get. Both paths reach the container
 * through getContainer, which creates it on first use and then reuses it.
 */
package com.oracle.svm.enterprise.hosted.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// CheckStyle: stop
// @formatter:off

public class StringInliningPhase_StringInliningOptions_OptionDescriptors implements OptionDescriptors {
    @Override
    public OptionsContainer getContainer() {
        // The container is built on the first call and kept in cachedContainer, so later calls
        // from get and the iterator return that same instance.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(StringInliningPhase.StringInliningOptions.class);
        }
        return cachedContainer;
    }

    private OptionsContainer cachedContainer;
    @Override
    public OptionDescriptor get(String value) {
        // A name is matched only after the container removes its prefix, so the prefixed and bare
        // forms of the name select the same case.
        switch (getContainer().unprefixed(value)) {
            case "PreventStringValueEscaping": {
                return OptionDescriptor.create(
                            /*name*/ "PreventStringValueEscaping",
                            /*option type*/ OptionType.Expert,
                            /*option value type*/ Boolean.class,
                            /*help*/ "Determines if aggressive method inlining should be used to prevent escaping of String.value.",
                            /*option defining class*/ getContainer(),
                            /*option key*/ StringInliningPhase.StringInliningOptions.PreventStringValueEscaping,
                            /*name of field*/ "PreventStringValueEscaping",
                            /*option stability*/ OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecation message*/ "");
            }
        }
        // Names that match no case return null rather than throwing, which tells the caller the
        // option is not in this group.
        return null;
    }


    @Override
    public Iterator<OptionDescriptor> iterator() {

        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 1 equals the number of cases in next, so adding an option means
                // changing both places.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances the index before the switch, so a call after the
                // last option falls through and throws.
                switch (i++) {
                    case 0: return get("PreventStringValueEscaping");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
