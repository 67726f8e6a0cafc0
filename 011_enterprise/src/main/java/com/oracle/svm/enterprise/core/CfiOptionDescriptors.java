/*
 * Registers the single hosted CFI option with the Graal option system. get strips the container
 * prefix from a name and builds a descriptor only for "CFI", and the iterator produces that one
 * descriptor by calling get. Both paths share one OptionsContainer built on first use from
 * CfiOptions.CfiOptionKeys, so every descriptor points at the same container and key.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class CfiOptionDescriptors implements OptionDescriptors {

    /**
     * Created lazily by getContainer and then reused for every descriptor and prefix lookup.
     */
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new jdk.graal.compiler.options.OptionsContainer.Default(CfiOptions.CfiOptionKeys.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // unprefixed removes the container's option prefix, so a prefixed and a bare "CFI" both
        // reach the case below.
        switch (getContainer().unprefixed(value)) {
            // A new descriptor is built on each call, experimental and user-visible, and bound to
            // the CfiOptionKeys.CFI key, whose default is NONE.
            case "CFI": return OptionDescriptor.create(
                                            "CFI",
                                            OptionType.User,
                                            com.oracle.svm.core.SubstrateControlFlowIntegrity.CFIOptions.class,
                                            "Options for configuring control flow integrity (CFI) enforcement.\n" +
            "NONE               No CFI enforcement\n" +
            "HW                 CFI enforcement leveraging hardware support. Currently only on aarch64: enforcing backward-edge CFI using pointer authentication codes (PAC).\n" +
            "SW                 CFI enforcement entirely in software.\n" +
            "SW_NONATIVE        CFI enforcement in software, except for transitions to/from native code, which are not validated.",
                                            getContainer(),
                                            CfiOptions.CfiOptionKeys.CFI,
                                            "CFI",
                                            OptionStability.EXPERIMENTAL,
                                            false,
                                            "");
        }
        // Any other name yields null rather than an exception, so callers must check for null.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            @Override
            public boolean hasNext() {
                // Exactly one descriptor exists, so hasNext turns false once index has advanced
                // past 0.
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment returns the descriptor for index 0 and moves index to 1; any
                // later call lands in default and throws.
                switch (index++) {
                    case 0: return get("CFI");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
