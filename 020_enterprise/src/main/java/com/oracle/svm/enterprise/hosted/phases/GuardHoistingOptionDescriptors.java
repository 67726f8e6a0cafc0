/*
 * Publishes the one option of GuardHoistingDuplicationPolicy to the compiler's option system. get
 * builds a descriptor for a known name, and the iterator yields descriptors by calling get with
 * each name in a fixed order. The name, Boolean type, declaring class and OptionKey passed to
 * create must stay in step with DuplicationOptions.
 */
package com.oracle.svm.enterprise.hosted.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Contains {@link OptionDescriptor}s for all {@link GuardHoistingDuplicationPolicy} options.
 */
public class GuardHoistingOptionDescriptors implements OptionDescriptors {

    /**
     * Names are matched exactly by the switch, and any other name gives null. Each call builds a
     * new descriptor rather than returning a cached one.
     */
    public OptionDescriptor get(String value) {
        switch (value) {
            case "ForceGuardHoistingLoopDuplicationWithoutPGO":
                return OptionDescriptor.create(
                        "ForceGuardHoistingLoopDuplicationWithoutPGO",
                        OptionType.Debug,
                        Boolean.class,
                        "Consider methods for guard hoisting loop duplication even if not using PGO",
                        GuardHoistingDuplicationPolicy.DuplicationOptions.class,
                        "ForceGuardHoistingLoopDuplicationWithoutPGO",
                        GuardHoistingDuplicationPolicy.DuplicationOptions.forceDuplicationWithoutPGO,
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
                // The bound is the number of cases in next. Adding an option means raising it and
                // adding a matching case.
                return i < 1;
            }

            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("ForceGuardHoistingLoopDuplicationWithoutPGO");
                }
                // Reached when next is called after the single case has been used, matching the
                // Iterator contract once hasNext is false.
                throw new NoSuchElementException();
            }
        };
    }
}
