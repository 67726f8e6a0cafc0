/*
 * Describes the one option declared in AMD64ImageHeapAddressOptimizationPhase.Options,
 * OptInlineImageHeapConstants, to the options framework. Callers can look it up by name through
 * get or list it through iterator, which itself calls get.
 */
package com.oracle.svm.enterprise.core.amd64;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class AMD64ImageHeapAddressOptimizationPhase_Options_OptionDescriptors implements OptionDescriptors {
    public AMD64ImageHeapAddressOptimizationPhase_Options_OptionDescriptors() {
    }

    /**
     * Created on the first getContainer call and reused afterwards.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(AMD64ImageHeapAddressOptimizationPhase.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The container strips any prefix before matching, so both prefixed and bare names can
        // resolve. Unknown names fall through and return null.
        switch (getContainer().unprefixed(value)) {
            case "OptInlineImageHeapConstants":
                // A boolean Debug option with EXPERIMENTAL stability.
                return OptionDescriptor.create("OptInlineImageHeapConstants", OptionType.Debug, Boolean.class, "Optimize address operations that involve image heap constants", getContainer(),
                                AMD64ImageHeapAddressOptimizationPhase.Options.OptInlineImageHeapConstants, "OptInlineImageHeapConstants", OptionStability.EXPERIMENTAL, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // Exactly one descriptor exists, so iteration yields one element.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment means the first call returns the descriptor and any later
                // call throws NoSuchElementException.
                switch (i++) {
                    case 0:
                        return get("OptInlineImageHeapConstants");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
