/*
 * Describes the three expert, experimental boolean tracing options declared in
 * AuxiliaryImageTracing.Options. get strips any prefix through the container, matches the
 * remaining name exactly and builds a new descriptor, or returns null for an unknown name. The
 * iterator yields the same three descriptors in a fixed order by calling get with each name. All
 * descriptors refer to one container that is created lazily.
 */
package com.oracle.svm.enterprise.core.auximage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class AuxiliaryImageTracing_Options_OptionDescriptors implements OptionDescriptors {

    /**
     * Created on the first getContainer call and reused by every descriptor after that.
     */
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(AuxiliaryImageTracing.Options.class);
        }
        return cachedContainer;
    }

    /**
     * Builds a new descriptor object on each call. Matching is case-sensitive, so
     * "traceauxiliaryimageoperations" returns null.
     */
    public OptionDescriptor get(String value) {
        // The switch cases are ordered by value
        switch (getContainer().unprefixed(value)) {
            case "TraceAuxiliaryImageClassHistogram": return OptionDescriptor.create("TraceAuxiliaryImageClassHistogram", OptionType.Expert, Boolean.class, "Enables detailed inspection of auxiliary image classes.", getContainer(), AuxiliaryImageTracing.Options.TraceAuxiliaryImageClassHistogram, "TraceAuxiliaryImageClassHistogram", OptionStability.EXPERIMENTAL, false, "");
            case "TraceAuxiliaryImageOperations": return OptionDescriptor.create("TraceAuxiliaryImageOperations", OptionType.Expert, Boolean.class, "Enables detailed tracing of auxiliary image operations.", getContainer(), AuxiliaryImageTracing.Options.TraceAuxiliaryImageOperations, "TraceAuxiliaryImageOperations", OptionStability.EXPERIMENTAL, false, "");
            case "TraceAuxiliaryImageReferenceTree": return OptionDescriptor.create("TraceAuxiliaryImageReferenceTree", OptionType.Expert, Boolean.class, "Enables detailed inspection of auxiliary image reference trees.", getContainer(), AuxiliaryImageTracing.Options.TraceAuxiliaryImageReferenceTree, "TraceAuxiliaryImageReferenceTree", OptionStability.EXPERIMENTAL, false, "");
            default: return null;
        }
    }

    /**
     * Each iterator keeps its own index, so separate iterations do not affect one another.
     */
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound of 3 must match the number of cases in next and in get.
                return i < 3;
            }

            @Override
            public OptionDescriptor next() {
                // The switch cases are ordered by value
                switch (i++) {
                    case 0: return get("TraceAuxiliaryImageClassHistogram");
                    case 1: return get("TraceAuxiliaryImageOperations");
                    case 2: return get("TraceAuxiliaryImageReferenceTree");
                    // Reached only when next is called after hasNext has returned false.
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
