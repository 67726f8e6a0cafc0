/*
 * Describes the single debug option in OutlinedSBMethod.Options to the compiler's option system.
 * get maps an option name to a freshly built descriptor. The iterator walks the known names in a
 * fixed order and hands each one to get. Every descriptor refers to the same lazily created
 * options container.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// @formatter:off
public class OutlinedSBMethod_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Null until getContainer first runs, then reused for every descriptor built afterward.
     */
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(OutlinedSBMethod.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The name is first run through the container's unprefixed method and then matched
        // exactly; any name that matches no case yields null.
        switch (getContainer().unprefixed(value)) {
            case "DumpOutlinedSBGraphs": return OptionDescriptor.create(
                "DumpOutlinedSBGraphs",
                OptionType.Debug,
                Boolean.class,
                "Dump all graphs for outlined String, StringBuilder, and StringBuffer aggregations.",
                getContainer(),
                OutlinedSBMethod.Options.DumpOutlinedSBGraphs,
                "DumpOutlinedSBGraphs",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int id = 0;

            @Override
            public boolean hasNext() {
                // Only one descriptor exists, so hasNext turns false once id reaches 1.
                return this.id < 1;
            }

            @Override
            public OptionDescriptor next() {
                // Because id is post-incremented, the first call returns the option and leaves id
                // at 1. Any later call throws NoSuchElementException.
                switch (this.id++) {
                    case 0: return get("DumpOutlinedSBGraphs");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
// @formatter:on
