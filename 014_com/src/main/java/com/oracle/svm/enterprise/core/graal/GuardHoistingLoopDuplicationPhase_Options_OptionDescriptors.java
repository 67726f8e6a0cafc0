/*
 * Describes the seven tuning options of GuardHoistingLoopDuplicationPhase.Options so the Graal
 * option framework can look them up by name or list them all. get maps an option name to a newly
 * created OptionDescriptor bound to the matching option field. The iterator walks the same seven
 * names by calling get. Both go through one lazily built container, which also converts queried
 * names before they are matched.
 */
package com.oracle.svm.enterprise.core.graal;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class GuardHoistingLoopDuplicationPhase_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Built on the first getContainer call and returned by every later one, so get and every
     * descriptor it creates share this single instance.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(GuardHoistingLoopDuplicationPhase.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The queried name first passes through the container's unprefixed conversion, so the
        // cases below match only bare option names. Each match builds a new descriptor rather than
        // reusing an earlier one.
        switch (getContainer().unprefixed(value)) {
            case "GuardHoistingLoopDuplication": {
                // Only this option is a Boolean Debug option; the other six are Expert options
                // declared as Integer, Double or Long. Every descriptor is marked experimental and
                // not deprecated, with an empty deprecation message.
                return OptionDescriptor.create("GuardHoistingLoopDuplication", OptionType.Debug, Boolean.class, "Duplicate certain loops and eliminate their guards", getContainer(), GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplication, "GuardHoistingLoopDuplication", OptionStability.EXPERIMENTAL, false, "");
            }
            case "GuardHoistingLoopDuplicationMaxSize": {
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMaxSize", OptionType.Expert, Integer.class, "Duplicate only loops up to this estimated size", getContainer(), GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplicationMaxSize, "GuardHoistingLoopDuplicationMaxSize", OptionStability.EXPERIMENTAL, false, "");
            }
            case "GuardHoistingLoopDuplicationMaxSizeHotCode": {
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMaxSizeHotCode", OptionType.Expert, Integer.class, "See GuardHoistingLoopDuplicationMaxSize", getContainer(), GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplicationMaxSizeHotCode, "GuardHoistingLoopDuplicationMaxSizeHotCode", OptionStability.EXPERIMENTAL, false, "");
            }
            case "GuardHoistingLoopDuplicationHoistFraction": {
                return OptionDescriptor.create("GuardHoistingLoopDuplicationHoistFraction", OptionType.Expert, Double.class, "Duplicate only loops where at least this fraction of guards can be hoisted", getContainer(), GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplicationHoistFraction, "GuardHoistingLoopDuplicationHoistFraction", OptionStability.EXPERIMENTAL, false, "");
            }
            case "GuardHoistingLoopDuplicationMinBodyIterations": {
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMinBodyIterations", OptionType.Expert, Integer.class, "Duplicate only loops with at least this many expected iterations of the loop body", getContainer(), GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplicationMinBodyIterations, "GuardHoistingLoopDuplicationMinBodyIterations", OptionStability.EXPERIMENTAL, false, "");
            }
            case "GuardHoistingLoopDuplicationMinBodyIterationsHotCode": {
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMinBodyIterationsHotCode", OptionType.Expert, Integer.class, "See GuardHoistingLoopDuplicationMinBodyIterations", getContainer(), GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplicationMinBodyIterationsHotCode, "GuardHoistingLoopDuplicationMinBodyIterationsHotCode", OptionStability.EXPERIMENTAL, false, "");
            }
            case "GuardHoistingLoopDuplicationMinHotness": {
                return OptionDescriptor.create("GuardHoistingLoopDuplicationMinHotness", OptionType.Expert, Long.class, "Duplicate only loops in methods executed at least this number of times", getContainer(), GuardHoistingLoopDuplicationPhase.Options.GuardHoistingLoopDuplicationMinHotness, "GuardHoistingLoopDuplicationMinHotness", OptionStability.EXPERIMENTAL, false, "");
            }
        }
        // Any name not matched above yields null rather than an exception.
        return null;
    }
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The cursor i lives in each new iterator, so every call to iterator starts again from the
        // first option.
        return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() {
                // This bound must equal the number of cases in next and in get, so adding an
                // option means updating all three places.
                return i < 7;
            }
            @Override
            public OptionDescriptor next() {
                // Names come out in alphabetical order, which differs from the case order in get.
                // For example, with i at 1 the call returns the HoistFraction descriptor and
                // leaves i at 2. Past the last entry i still increments and NoSuchElementException
                // is thrown.
                switch (i++) {
                    case 0: return get("GuardHoistingLoopDuplication");
                    case 1: return get("GuardHoistingLoopDuplicationHoistFraction");
                    case 2: return get("GuardHoistingLoopDuplicationMaxSize");
                    case 3: return get("GuardHoistingLoopDuplicationMaxSizeHotCode");
                    case 4: return get("GuardHoistingLoopDuplicationMinBodyIterations");
                    case 5: return get("GuardHoistingLoopDuplicationMinBodyIterationsHotCode");
                    case 6: return get("GuardHoistingLoopDuplicationMinHotness");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
