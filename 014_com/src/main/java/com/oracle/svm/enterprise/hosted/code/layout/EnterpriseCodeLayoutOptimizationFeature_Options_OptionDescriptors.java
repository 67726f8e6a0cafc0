/*
 * Describes the two code-layout options, CodeSectionLayoutOptimization and PrintCodeLayout, so the
 * options framework can look them up by name or list them. The get method strips any container
 * prefix from the name and builds a new descriptor on each call, all bound to one lazily created
 * container. The iterator walks a fixed index from 0 to 1 and hands each step to get.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// CheckStyle: stop
// @formatter:off
public class EnterpriseCodeLayoutOptimizationFeature_Options_OptionDescriptors implements OptionDescriptors {

    /**
     * Built on the first getContainer call and reused by every descriptor that get creates
     * afterwards.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(EnterpriseCodeLayoutOptimizationFeature.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // Unknown names fall to default and give null, not an exception.
        // CodeSectionLayoutOptimization takes a kind enum, while PrintCodeLayout is a Boolean
        // debug option.
        switch(getContainer().unprefixed(value)) {
            case "CodeSectionLayoutOptimization" : return OptionDescriptor.create("CodeSectionLayoutOptimization", OptionType.Expert, com.oracle.svm.enterprise.hosted.code.layout.EnterpriseCodeLayoutOptimizationFeature.CodeSectionLayoutOptimizationKind.class, "Enable code-section layout optimization when writing the native image (optimization valid only with --pgo).", getContainer(), com.oracle.svm.enterprise.hosted.code.layout.EnterpriseCodeLayoutOptimizationFeature.Options.CodeSectionLayoutOptimization, "CodeSectionLayoutOptimization", OptionStability.EXPERIMENTAL, false, "");            case "PrintCodeLayout" : return OptionDescriptor.create("PrintCodeLayout", OptionType.Debug, Boolean.class, "Prints compilation units information in order in which they are written in the image code section.", getContainer(), com.oracle.svm.enterprise.hosted.code.layout.EnterpriseCodeLayoutOptimizationFeature.Options.PrintCodeLayout, "PrintCodeLayout", OptionStability.EXPERIMENTAL, false, "");
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {

            int i = 0;

            @Override
            public boolean hasNext() {
                // Must match the number of case labels in next; index 2 reaches the default branch
                // and throws.
                return i < 2;
            }

            @Override
            public OptionDescriptor next() {
                // Post-increment means the first call returns index 0, and any call after hasNext
                // turns false throws NoSuchElementException.
                switch (i++) {
                    case 0 : return get("CodeSectionLayoutOptimization");
                    case 1 : return get("PrintCodeLayout");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
// @formatter:on
// CheckStyle: resume
