/*
 * Serves descriptors for the seven option keys declared in
 * GuardHoistingLoopDuplicationPhase.Options; get looks one up by name and iterator lists all of
 * them. Each descriptor pairs an option name with its help text, value type and key:
 * GuardHoistingLoopDuplication maps to the enabled key, and every other name maps to the key
 * matching its suffix.
 */
package com.oracle.svm.enterprise.core.graal;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * Lookup and enumeration are kept consistent by hand: the iterator calls get with each of the
 * seven names in turn.
 */
public class GuardHoistingOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Names must match exactly, including case, because a switch on a String compares with
        // equals.
        switch (value) {
            // Only the switch that enables the phase is an OptionType.Debug option; the tuning
            // limits below are Expert options.
            case "GuardHoistingLoopDuplication"                     : return OptionDescriptor.create("GuardHoistingLoopDuplication", OptionType.Debug, Boolean.class, "Duplicate certain loops and eliminate their guards", GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplication", GuardHoistingLoopDuplicationPhase.Options.enabled, false, "");
            case "GuardHoistingLoopDuplicationHoistFraction"        : return OptionDescriptor.create("GuardHoistingLoopDuplicationHoistFraction", OptionType.Expert, Double.class, "Duplicate only loops where at least this fraction of guards can be hoisted", GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationHoistFraction", GuardHoistingLoopDuplicationPhase.Options.hoistFraction, false, "");
            case "GuardHoistingLoopDuplicationMaxSize"              : return OptionDescriptor.create("GuardHoistingLoopDuplicationMaxSize", OptionType.Expert, Integer.class, "Duplicate only loops up to this estimated size", GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMaxSize", GuardHoistingLoopDuplicationPhase.Options.maxSize, false, "");
            case "GuardHoistingLoopDuplicationMaxSizeHotCode"       : return OptionDescriptor.create("GuardHoistingLoopDuplicationMaxSizeHotCode", OptionType.Expert, Integer.class, "See GuardHoistingLoopDuplicationMaxSize", GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMaxSizeHotCode", GuardHoistingLoopDuplicationPhase.Options.maxSizeHotCode, false, "");
            case "GuardHoistingLoopDuplicationMinBodyIterations"    : return OptionDescriptor.create("GuardHoistingLoopDuplicationMinBodyIterations", OptionType.Expert, Integer.class, "Duplicate only loops with at least this many expected iterations of the loop body", GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMinBodyIterations", GuardHoistingLoopDuplicationPhase.Options.minBodyIterations, false, "");
            case "GuardHoistingLoopDuplicationMinBodyIterationsHotCode"        : return OptionDescriptor.create("GuardHoistingLoopDuplicationMinBodyIterationsHotCode", OptionType.Expert, Integer.class, "See GuardHoistingLoopDuplicationMinBodyIterations", GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMinBodyIterationsHotCode", GuardHoistingLoopDuplicationPhase.Options.minBodyIterationsHotCode, false, "");
            // Long.class here matches the OptionKey<Long> it describes, just as every other case
            // declares its key's value type.
            case "GuardHoistingLoopDuplicationMinHotness"           : return OptionDescriptor.create("GuardHoistingLoopDuplicationMinHotness", OptionType.Expert, Long.class, "Duplicate only loops in methods executed at least this number of times", GuardHoistingLoopDuplicationPhase.Options.class, "GuardHoistingLoopDuplicationMinHotness", GuardHoistingLoopDuplicationPhase.Options.minHotness, false, "");
        }
        // Unknown names yield null instead of an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Position of the next descriptor to return, advanced by next.
            int i = 0;
            @Override
            public boolean hasNext() {
                // The bound must equal the number of cases in next; a larger bound would make next
                // throw while hasNext still reports more elements.
                return i < 7;
            }

            @Override
            public OptionDescriptor next() {
                // The order is fixed: the enable switch comes first, then the tuning options in
                // alphabetical order of their names.
                switch(i++) {
                    case 0:  return get("GuardHoistingLoopDuplication");
                    case 1:  return get("GuardHoistingLoopDuplicationHoistFraction");
                    case 2:  return get("GuardHoistingLoopDuplicationMaxSize");
                    case 3:  return get("GuardHoistingLoopDuplicationMaxSizeHotCode");
                    case 4:  return get("GuardHoistingLoopDuplicationMinBodyIterations");
                    case 5:  return get("GuardHoistingLoopDuplicationMinBodyIterationsHotCode");
                    case 6:  return get("GuardHoistingLoopDuplicationMinHotness");
                }
                // Reached once all seven descriptors have been returned, as the Iterator contract
                // requires.
                throw new NoSuchElementException();
            }
        };
    }
}
