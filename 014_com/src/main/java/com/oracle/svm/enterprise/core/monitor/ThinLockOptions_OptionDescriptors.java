/*
 * Describes the three ThinLockOptions keys to the options framework. Looking up a name returns a
 * descriptor with its type, help text and stability, and iteration walks the same three names in a
 * fixed order. The container that holds the option class is built on first use and then cached.
 */
package com.oracle.svm.enterprise.core.monitor;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// Checkstyle: stop
// @formatter:off

@SuppressWarnings("ALL")
public class ThinLockOptions_OptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // The switch key is getContainer().unprefixed(value), not the raw argument.
        switch (getContainer().unprefixed(value)) {
            case "MaxThinLockRecursion": return OptionDescriptor.create(
                "MaxThinLockRecursion",
                OptionType.Expert,
                Integer.class,
                "Maximum recursive locking depth for thin locks",
                getContainer(),
                ThinLockOptions.MaxThinLockRecursion,
                "MaxThinLockRecursion",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            case "UseMonitorFastPath": return OptionDescriptor.create(
                "UseMonitorFastPath",
                OptionType.Expert,
                Boolean.class,
                "Use thin locking fast path in snippets",
                getContainer(),
                ThinLockOptions.UseMonitorFastPath,
                "UseMonitorFastPath",
                OptionStability.EXPERIMENTAL,
                false,
                "");
            // Only UseThinLocking is a User option; the other two are Expert.
            case "UseThinLocking": return OptionDescriptor.create(
                "UseThinLocking",
                OptionType.User,
                Boolean.class,
                "Use thin locking to optimize monitor operations",
                getContainer(),
                ThinLockOptions.UseThinLocking,
                "UseThinLocking",
                OptionStability.EXPERIMENTAL,
                false,
                "");
        }
        // Any name that matches no case gives null.
        return null;
    }
    /**
     * Filled on the first getContainer call and reused after that.
     */
    private OptionsContainer cachedContainer;
    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(ThinLockOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Cursor over the three names; hasNext stays true while i is 0, 1 or 2.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 3;
            }
            @Override
            public OptionDescriptor next() {
                // Each call to next builds its descriptor through get, so the third call, with i
                // == 2, returns get("UseThinLocking").
                switch (i++) {
                    case 0: return get("MaxThinLockRecursion");
                    case 1: return get("UseMonitorFastPath");
                    case 2: return get("UseThinLocking");
                }
                // Reached once i has passed 2, that is on a fourth call, as the Iterator contract
                // requires.
                throw new NoSuchElementException();
            }
        };
    }
}
// Checkstyle: resume
// @formatter:on
