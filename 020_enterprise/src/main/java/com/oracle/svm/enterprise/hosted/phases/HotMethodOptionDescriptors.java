/*
 * Publishes the three options of HotMethodDuplicationPhase (DuplicateMethods,
 * ReuseRecursiveDuplicatedMethods and TraceDuplicatedMethods) as Boolean, Debug-level,
 * experimental option descriptors. get maps an exact external name to a newly built descriptor
 * bound to the matching OptionKey in HotMethodDuplicationPhase.Options. The iterator walks the
 * same three names in a fixed order and delegates to get for each, so both paths always agree.
 */
package com.oracle.svm.enterprise.hosted.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Contains {@link OptionDescriptor}s for all {@link HotMethodDuplicationPhase} options.
 */
public class HotMethodOptionDescriptors implements OptionDescriptors {

    /**
     * Returns null for any name not listed here, so callers must treat null as an unknown option.
     * Each hit creates a fresh descriptor object.
     */
    public OptionDescriptor get(String value) {
        switch (value) {
            case "DuplicateMethods":
                return OptionDescriptor.create(
                        "DuplicateMethods",
                        OptionType.Debug,
                        Boolean.class,
                        "Enable or Disable the Hot method duplication phase.",
                        HotMethodDuplicationPhase.Options.class,
                        "DuplicateMethods",
                        HotMethodDuplicationPhase.Options.duplicationEnabled,
                        OptionStability.EXPERIMENTAL, false, "");
            // Binds the external name ReuseRecursiveDuplicatedMethods to the reuseMethods key.
            // Lookup goes by the external name, not by the Java field name.
            case "ReuseRecursiveDuplicatedMethods":
                return OptionDescriptor.create(
                        "ReuseRecursiveDuplicatedMethods",
                        OptionType.Debug,
                        Boolean.class,
                        "Do not duplicate recursive methods but rather reuse a previous duplicate.",
                        HotMethodDuplicationPhase.Options.class,
                        "ReuseRecursiveDuplicatedMethods",
                        HotMethodDuplicationPhase.Options.reuseMethods,
                        OptionStability.EXPERIMENTAL, false, "");
            // Bound to the traceLog key, so the external name again differs from the field it
            // controls.
            case "TraceDuplicatedMethods":
                return OptionDescriptor.create(
                        "TraceDuplicatedMethods",
                        OptionType.Debug,
                        Boolean.class,
                        "Trace duplicated methods.",
                        HotMethodDuplicationPhase.Options.class,
                        "TraceDuplicatedMethods",
                        HotMethodDuplicationPhase.Options.traceLog,
                        OptionStability.EXPERIMENTAL, false, "");
            default:
                break;
        }
        return null;
    }

    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            public boolean hasNext() {
                // Must equal the number of cases in next. With three options, i runs 0, 1, 2, and
                // hasNext turns false once i reaches 3.
                return i < 3;
            }

            public OptionDescriptor next() {
                // The post-increment picks the case by the old value: the first call returns
                // DuplicateMethods and leaves i at 1.
                switch (i++) {
                    case 0:
                        return get("DuplicateMethods");
                    case 1:
                        return get("ReuseRecursiveDuplicatedMethods");
                    case 2:
                        return get("TraceDuplicatedMethods");
                }
                // Reached only on a fourth call to next, when no case matches.
                throw new NoSuchElementException();
            }
        };
    }
}
