/*
 * Exposes the single CFI hosted option of SubstrateEnterpriseControlFlowIntegrity.Options to the
 * option system. It does this through a lazily built container, a lookup by name that creates a
 * new descriptor on every call, and an iterator over that one descriptor. Both get and the
 * iterator go through getContainer, so the container is created on first use and shared
 * afterwards.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// CheckStyle: stop
// @formatter:off
public class SubstrateEnterpriseControlFlowIntegrity_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Created on the first call to getContainer and reused after that, so every descriptor built
     * by get points at the same container.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstrateEnterpriseControlFlowIntegrity.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The container strips its prefix from the name before matching, so only the bare option
        // name is compared; any name other than CFI yields null instead of an exception.
        switch (getContainer().unprefixed(value)) {
            // Binds the name CFI to the CFI key with CFIOptions as its value type, User option
            // type and experimental stability.
            case "CFI": return OptionDescriptor.create(
                    "CFI",
                    OptionType.User,
                    SubstrateControlFlowIntegrity.CFIOptions.class,
                    "Options for configuring control flow integrity (CFI) enforcement.\nNONE               No CFI enforcement\nHW                 CFI enforcement leveraging hardware support. Currently only on aarch64: enforcing backward-edge CFI using pointer authentication codes (PAC).\nSW                 CFI enforcement entirely in software.\nSW_NONATIVE        CFI enforcement in software, except for transitions to/from native code, which are not validated.",
                    getContainer(),
                    SubstrateEnterpriseControlFlowIntegrity.Options.CFI,
                    "CFI",
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Cursor over the one descriptor; hasNext is true only while i is 0.
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment: the first call sees 0, returns the CFI descriptor and leaves i
                // at 1; any later call throws NoSuchElementException, as the Iterator contract
                // requires.
                switch (i++) {
                    case 0: return get("CFI");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
// @formatter:on
// CheckStyle: resume
