/*
 * Describes the single option held in EnterpriseOptions.EngineCacheOptions: get returns its
 * descriptor for a matching name, and iterator yields that descriptor once. The OptionsContainer
 * is created on first use and reused.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class EngineCacheOptionDescriptors implements OptionDescriptors {

    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(EnterpriseOptions.EngineCacheOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String optionName) {
        // Any other name, after the container's unprefixed step, returns null.
        return switch (getContainer().unprefixed(optionName)) {
            case "AuxiliaryEngineCache" -> OptionDescriptor.create("AuxiliaryEngineCache", OptionType.Debug, Boolean.class, "Enable the auxiliary engine cache features at runtime.", getContainer(), EnterpriseOptions.EngineCacheOptions.AuxiliaryEngineCache, "AuxiliaryEngineCache", OptionStability.STABLE, false, "");
            default -> null;
        };
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound of 1 matches the single case in next, so a second option needs both a
                // higher bound and new cases here and in get.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // i++ runs before the switch, so every call after the first throws
                // NoSuchElementException.
                switch (i++) {
                    case 0: return get("AuxiliaryEngineCache");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
