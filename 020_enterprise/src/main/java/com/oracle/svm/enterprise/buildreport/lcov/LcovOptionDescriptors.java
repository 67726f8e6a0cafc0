/*
 * Describes the single ProfilingLCOV option of the LCOV feature's options class, so the option
 * system can look it up by name or list it. get builds a new experimental, debug-type Boolean
 * descriptor for a matching name, and the iterator yields that one descriptor.
 */
package com.oracle.svm.enterprise.buildreport.lcov;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

// Checkstyle: stop
// @formatter:off

public class LcovOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Any name other than ProfilingLCOV falls through to null, so callers must read null as
        // "not an option of this group".
        switch (value) {
            case "ProfilingLCOV": return OptionDescriptor.create(
                "ProfilingLCOV",
                OptionType.Debug,
                Boolean.class,
                "Generate a LCOV trace file for an instrumented image.",
                com.oracle.svm.enterprise.buildreport.lcov.a.LcovOptions.class,
                "ProfilingLCOV",
                com.oracle.svm.enterprise.buildreport.lcov.a.LcovOptions.ProfilingLCOV,
                OptionStability.EXPERIMENTAL,
                false,
                "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Each iterator keeps its own counter, and hasNext is true only before the first next,
            // since the group holds one option.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch(i++) {
                    case 0: return LcovOptionDescriptors.this.get("ProfilingLCOV");
                }
                // Reached on the second and later calls, once i has moved past 0.
                throw new NoSuchElementException();
            }
        };
    }
}
//@formatter:on
// Checkstyle: resume
