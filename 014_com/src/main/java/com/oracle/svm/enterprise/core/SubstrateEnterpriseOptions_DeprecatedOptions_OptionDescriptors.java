/*
 * Exposes the single option in SubstrateEnterpriseOptions.DeprecatedOptions as an
 * OptionDescriptor. getContainer creates the shared container on first use, get recognizes one
 * name, and the iterator yields that one descriptor by calling get.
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
 * {@link SubstrateEnterpriseOptions.DeprecatedOptions}.
 */
public class SubstrateEnterpriseOptions_DeprecatedOptions_OptionDescriptors implements OptionDescriptors {
    
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstrateEnterpriseOptions.DeprecatedOptions.class);
        }
        return cachedContainer;
        
    }

    @Override
    public OptionDescriptor get(String value) {
        switch(getContainer().unprefixed(value)) {
            // Unlike the other option sets, this entry passes true and a non-empty message as its
            // last two arguments; the message names the replacement flag.
            case "UseG1GC": return OptionDescriptor.create(
                "UseG1GC",
                OptionType.User,
                Boolean.class,
                "Determines if the G1 garbage collector should be used.",
                getContainer(), SubstrateEnterpriseOptions.DeprecatedOptions.UseG1GC, "UseG1GC", OptionStability.EXPERIMENTAL, true, "Please use '--gc=G1' instead");
        }
        return null;
    }
    
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() {
                // The count of 1 matches the one case in get. A second next call finds no case for
                // index 1 and throws NoSuchElementException.
                return i < 1;
            }
            
            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("UseG1GC");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
