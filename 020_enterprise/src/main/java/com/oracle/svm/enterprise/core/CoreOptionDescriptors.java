/*
 * Describes the single CFI option to the options framework. get maps an option name to its
 * descriptor, and iterator walks all descriptors by calling get for each known name. The
 * descriptor ties the name to the CFIOptions enum type, its help text for each value, and the
 * HostedOptionKey declared in ControlFlowOptions.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.SubstrateControlFlowIntegrity;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * {@link OptionDescriptors} for the option declared in
 * {@link ControlFlowOptions.ControlFlowIntegrityOptions}.
 */
public class CoreOptionDescriptors implements OptionDescriptors {
    public @Override OptionDescriptor get(String value) {
        // String switch matches names exactly and case-sensitively. For example, get("cfi") falls
        // through to the null return below, which tells the caller this set has no such option.
        switch (value) {
            case "CFI": return OptionDescriptor.create("CFI", OptionType.User, SubstrateControlFlowIntegrity.CFIOptions.class, "Options for configuring control flow integrity (CFI) enforcement", new String [] {"NONE               No CFI enforcement", "HW                 CFI enforcement leveraging hardware support. Currently only on aarch64: enforcing backward-edge CFI using pointer authentication codes (PAC).", "SW                 CFI enforcement entirely in software.", "SW_NONATIVE        CFI enforcement in software, except for transitions to/from native code, which are not validated."}, ControlFlowOptions.ControlFlowIntegrityOptions.class, "CFI", ControlFlowOptions.ControlFlowIntegrityOptions.CFI, OptionStability.EXPERIMENTAL, false, "");
        }
        return null;
    }

    public @Override Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts the descriptors handed out. After the first next() it is 1, so hasNext
            // becomes false and any further next() throws NoSuchElementException.
            private int index = 0;
            @Override
            public boolean hasNext() {
                return index < 1;
            }
            @Override
            public OptionDescriptor next() {
                switch (index++) {
                    case 0: return CoreOptionDescriptors.this.get("CFI");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
