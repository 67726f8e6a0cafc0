/*
 * Publishes exactly one Boolean debug option, DumpOutlinedSBGraphs, to Graal's option lookup. The
 * option can be found by name through get or listed through iterator. The iterator fetches its
 * single entry by calling get with the same name, so both paths build equal descriptors.
 */
package com.oracle.svm.enterprise.core.sboutlining;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Option descriptors for the string builder outlining debug options.
 */
public class SBOutliningOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Names must match exactly and case-sensitively; a null name throws NullPointerException
        // from the string switch.
        switch (value) {
            case "DumpOutlinedSBGraphs":
                return OptionDescriptor.create(
                                "DumpOutlinedSBGraphs",
                                OptionType.Debug,
                                Boolean.class,
                                "Dump all graphs for outlined String, StringBuilder, and StringBuffer aggregations.",
                                SboutliningOptionHolder.SBOutliningDebugOptions.class,
                                "DumpOutlinedSBGraphs",
                                SboutliningOptionHolder.SBOutliningDebugOptions.DumpOutlinedSBGraphs,
                                OptionStability.EXPERIMENTAL, false, "");
        }
        // Any name other than the one case above ends here, meaning the option is not described by
        // this class.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Each iterator keeps its own counter starting at 0, so iterations do not affect one
            // another.
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment: the first call sees 0 and returns the descriptor while i becomes
                // 1; every later call sees 1 or more and throws.
                switch (i++) {
                    case 0:
                        return get("DumpOutlinedSBGraphs");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
