/*
 * Tells the Graal options system about the three thin-lock options declared in ThinLockOptions:
 * MaxThinLockRecursion, UseMonitorFastPath and UseThinLocking. Options are looked up by exact name
 * or enumerated in a fixed order, and both paths build their descriptors through the same switch.
 */
package com.oracle.svm.enterprise.core.monitor;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

public class MonitorOptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        // Each call builds a new descriptor. The option name, the field name in ThinLockOptions
        // and the switch label must all match.
        switch (value) {
            case "MaxThinLockRecursion":
                // An Integer option of Expert type that bounds how deep LockRecord chains may
                // grow.
                return OptionDescriptor.create(
                        "MaxThinLockRecursion",
                        OptionType.Expert,
                        Integer.class,
                        "Maximum recursive locking depth for thin locks",
                        ThinLockOptions.class,
                        "MaxThinLockRecursion",
                        ThinLockOptions.MaxThinLockRecursion,
                        OptionStability.EXPERIMENTAL, false, "");

            case "UseMonitorFastPath":
                return OptionDescriptor.create(
                        "UseMonitorFastPath",
                        OptionType.Expert,
                        Boolean.class,
                        "Use thin locking fast path in snippets",
                        ThinLockOptions.class,
                        "UseMonitorFastPath",
                        ThinLockOptions.UseMonitorFastPath,
                        OptionStability.EXPERIMENTAL, false, "");

            case "UseThinLocking":
                // The only one of the three with User rather than Expert type.
                return OptionDescriptor.create(
                        "UseThinLocking",
                        OptionType.User,
                        Boolean.class,
                        "Use thin locking to optimize monitor operations",
                        ThinLockOptions.class,
                        "UseThinLocking",
                        ThinLockOptions.UseThinLocking,
                        OptionStability.EXPERIMENTAL, false, "");

            default:
                // Unknown names give null rather than an exception, so callers can probe for
                // options that are not defined here.
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Position in the fixed sequence; it is advanced even on the call that throws.
            int i = 0;
            @Override
            public boolean hasNext() {
                // The bound must equal the number of cases in next, or iteration would stop early
                // or throw.
                return i < 3;
            }

            @Override
            public OptionDescriptor next() {
                // Delegates to get, so iteration yields the same descriptors as name lookups. A
                // fourth call to next throws NoSuchElementException.
                switch (i++) {
                    case 0:
                        return get("MaxThinLockRecursion");
                    case 1:
                        return get("UseMonitorFastPath");
                    case 2:
                        return get("UseThinLocking");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
