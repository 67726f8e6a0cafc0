/*
 * Exposes the three monitor options declared in MonitorOptions to the Graal options framework as
 * descriptors. get maps an option name, after the container strips any prefix, to a newly built
 * descriptor that points back at a lazily created container. The iterator replays get for each
 * known name in a fixed order. No descriptor is cached, so every call to get builds a new one.
 */
package com.oracle.svm.enterprise.core.monitor;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class MonitorOptionDescriptors implements OptionDescriptors {
    /**
     * Built on the first getContainer call and reused afterwards; every descriptor returned by get
     * refers to this container.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(MonitorOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // Names are matched after the container's unprefixed call, so the case labels hold bare
        // option names; an unknown name yields null rather than an exception.
        switch (getContainer().unprefixed(value)) {
            case "MaxThinLockRecursion":
                return OptionDescriptor.create("MaxThinLockRecursion", OptionType.Expert, Integer.class, "Maximum recursive locking depth for thin locks", getContainer(), MonitorOptions.MaxThinLockRecursion, "MaxThinLockRecursion", OptionStability.EXPERIMENTAL,
                                false, "");
            case "UseMonitorFastPath":
                return OptionDescriptor.create("UseMonitorFastPath", OptionType.Expert, Boolean.class, "Use thin locking fast path in snippets", getContainer(), MonitorOptions.UseMonitorFastPath, "UseMonitorFastPath", OptionStability.EXPERIMENTAL,
                                false, "");
            case "UseThinLocking":
                return OptionDescriptor.create("UseThinLocking", OptionType.User, Boolean.class, "Use thin locking to optimize monitor operations", getContainer(), MonitorOptions.UseThinLocking, "UseThinLocking", OptionStability.EXPERIMENTAL, false, "");
            default:
                return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                // The bound 3 must equal the number of cases in next and in get, so adding an
                // option means changing get, this count and the switch below together.
                return index < 3;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment: the call made with index 0 returns the first descriptor and
                // leaves index at 1; once index reaches 3, any further call throws
                // NoSuchElementException, as the Iterator contract requires.
                switch (index++) {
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
