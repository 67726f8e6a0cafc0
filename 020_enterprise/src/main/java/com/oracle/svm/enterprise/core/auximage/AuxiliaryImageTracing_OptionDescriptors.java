/*
 * Describes two boolean Debug options declared in AuxiliaryImageTracingOptions,
 * TraceAuxiliaryImageClassHistogram and TraceAuxiliaryImageReferenceTree. Both are marked
 * experimental, share one help text and have an empty extra help string. get maps an option name
 * to a descriptor. The iterator yields the same two names in a fixed order by calling get, so the
 * two switches must list the same cases.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.oracle.svm.enterprise.core.auximage.AuxiliaryImageTracing.AuxiliaryImageTracingOptions;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

/**
 * Option descriptors for the auxiliary image tracing options.
 */
public class AuxiliaryImageTracing_OptionDescriptors implements OptionDescriptors {
    /**
     * Matches names exactly and case-sensitively and builds a new descriptor on each call. A null
     * name throws NullPointerException from the string switch.
     */
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "TraceAuxiliaryImageClassHistogram":
                return OptionDescriptor.create(
                                "TraceAuxiliaryImageClassHistogram",
                                OptionType.Debug,
                                Boolean.class,
                                "Enables detailed tracing of auxiliary image events.",
                                AuxiliaryImageTracingOptions.class,
                                "TraceAuxiliaryImageClassHistogram",
                                AuxiliaryImageTracingOptions.TraceAuxiliaryImageClassHistogram,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
            case "TraceAuxiliaryImageReferenceTree":
                return OptionDescriptor.create(
                                "TraceAuxiliaryImageReferenceTree",
                                OptionType.Debug,
                                Boolean.class,
                                "Enables detailed tracing of auxiliary image events.",
                                AuxiliaryImageTracingOptions.class,
                                "TraceAuxiliaryImageReferenceTree",
                                AuxiliaryImageTracingOptions.TraceAuxiliaryImageReferenceTree,
                                OptionStability.EXPERIMENTAL,
                                false,
                                "");
        }
        // An unknown name yields null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next descriptor to return. Each iterator starts from zero on its own.
            private int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 2 must equal the number of cases in next. Adding an option means
                // raising it.
                return i < 2;
            }

            @Override
            public OptionDescriptor next() {
                // Because of the post-increment, the first call returns case 0 and the second case
                // 1.
                switch (i++) {
                    case 0:
                        return get("TraceAuxiliaryImageClassHistogram");
                    case 1:
                        return get("TraceAuxiliaryImageReferenceTree");
                }
                // Reached once the index passes 1, for example on a third call to next, as the
                // Iterator contract requires.
                throw new NoSuchElementException();
            }
        };
    }
}
