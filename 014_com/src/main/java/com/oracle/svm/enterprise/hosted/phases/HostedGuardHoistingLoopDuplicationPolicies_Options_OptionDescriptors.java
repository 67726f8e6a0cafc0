/*
 * Describes the single option of the guard-hoisting policy's Options class, so an option parser
 * can find it by name or enumerate it. get strips any prefix through the container and builds a
 * fresh descriptor on each matching call. The iterator yields that one descriptor by calling get.
 */
package com.oracle.svm.enterprise.hosted.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class HostedGuardHoistingLoopDuplicationPolicies_Options_OptionDescriptors implements OptionDescriptors {
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // Created on first use and then reused; each get call reaches this twice, once to strip
        // the name and once for the descriptor.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(HostedGuardHoistingLoopDuplicationPolicies.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        switch (getContainer().unprefixed(value)) {
            case "ForceGuardHoistingLoopDuplicationWithoutPGO" : return OptionDescriptor.create(
                "ForceGuardHoistingLoopDuplicationWithoutPGO",
                OptionType.Debug,
                Boolean.class,
                "Consider methods for guard hoisting loop duplication even if not using PGO",
                getContainer(),
                HostedGuardHoistingLoopDuplicationPolicies.Options.ForceGuardHoistingLoopDuplicationWithoutPGO,
                    "ForceGuardHoistingLoopDuplicationWithoutPGO",
                    OptionStability.EXPERIMENTAL, false, "");
            // Any other name yields null instead of an exception, which lets callers probe several
            // descriptor sets for one name.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 1 matches the single declared option. next() numbers options from 0
                // and throws NoSuchElementException once they are used up, as Iterator requires.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0 : return get("ForceGuardHoistingLoopDuplicationWithoutPGO");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
