/*
 * Describes the single ReportDynamicAccess option of LoaderRuntimeHook.Options to the Graal
 * options framework. The container is created lazily and cached. get maps an option name, once the
 * container strips its prefix, to a new descriptor, and the iterator yields exactly that one
 * descriptor by calling get.
 */
package com.oracle.svm.enterprise.hosted;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Options descriptors for {@link LoaderRuntimeHook.Options}.
 */
public class ReportDynamicAccessOptions implements OptionDescriptors {
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // The container is created on first use and reused afterwards, so every descriptor from
        // get shares it.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(LoaderRuntimeHook.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // Any name other than ReportDynamicAccess returns null.
        switch (getContainer().unprefixed(value)) {
            case "ReportDynamicAccess":
                // Builds a fresh descriptor on every call: a Debug-type Boolean option marked
                // experimental and bound to the ReportDynamicAccess option key.
                return OptionDescriptor.create("ReportDynamicAccess", OptionType.Debug, Boolean.class,
                                "Output build-report page containing library support and dynamic access method usage for all project dependencies.",
                                getContainer(), LoaderRuntimeHook.Options.ReportDynamicAccess, "ReportDynamicAccess", OptionStability.EXPERIMENTAL, false, "");
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // With one option, hasNext is true only until next has been called once; a second
                // call to next throws NoSuchElementException.
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (index++) {
                    case 0:
                        return get("ReportDynamicAccess");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
