/*
 * Exposes the single option in SubstrateEnterpriseOptions.TruffleStableOptions as an
 * OptionDescriptor. getContainer builds the OptionsContainer for that class on first use, get
 * matches the one name and creates its descriptor, and the iterator yields that descriptor once by
 * calling get.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * The set of {@link OptionDescriptors} for the options declared in
 * {@link SubstrateEnterpriseOptions.TruffleStableOptions}.
 */
public class SubstrateEnterpriseOptions_TruffleStableOptions_OptionDescriptors implements OptionDescriptors {
    
    /**
     * Set by the first getContainer call; the descriptor returned by get refers to this same
     * container.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstrateEnterpriseOptions.TruffleStableOptions.class);
        }
        return cachedContainer;
        
    }

    @Override
    public OptionDescriptor get(String value) {
        // Any name other than the one below, after the container's unprefixed method is applied,
        // gives null.
        switch(getContainer().unprefixed(value)) {
            // Marked STABLE, while most entries in the sibling option sets are EXPERIMENTAL.
            case "AuxiliaryEngineCache": return OptionDescriptor.create(
                "AuxiliaryEngineCache",
                OptionType.Debug,
                Boolean.class,
                "Enable the auxiliary engine cache features at runtime.",
                getContainer(), SubstrateEnterpriseOptions.TruffleStableOptions.AuxiliaryEngineCache, "AuxiliaryEngineCache", OptionStability.STABLE, false, "");
        }
        return null;
    }
    
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() {
                // The bound of 1 matches the one case; a second next call finds no case for index
                // 1 and throws NoSuchElementException.
                return i < 1;
            }
            
            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("AuxiliaryEngineCache");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
