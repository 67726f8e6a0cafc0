/*
 * Describes the two ConcealedOptions to the option system. get maps a bare option name to a
 * descriptor carrying its kind, type, help text, key and stability, and iterator walks both names
 * in declaration order through get. Both paths share one lazily created container.
 */
package com.oracle.svm.enterprise.core.codecompression;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class CodeCompressionOptions_ConcealedOptions_OptionDescriptors implements OptionDescriptors {

    /**
     * The container is created on the first getContainer call and reused afterwards.
     */
    private OptionsContainer cachedContainer;
    @Override public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(CodeCompressionOptions.ConcealedOptions.class);
        }
        return cachedContainer;
    }

    @Override public OptionDescriptor get(String value) {
        // Matching uses the result of unprefixed, so the cases below list bare option names.
        switch (getContainer().unprefixed(value)) {
            case "EnableCodeCompression": return OptionDescriptor.create(
                "EnableCodeCompression", 
                OptionType.Expert, 
                Boolean.class, 
                "Reduces image size by storing methods in the compressed code section.", 
                getContainer(), 
                CodeCompressionOptions.ConcealedOptions.EnableCodeCompression, 
                "EnableCodeCompression", 
                OptionStability.EXPERIMENTAL, 
                false, 
                "");
            case "PrintCodeCompressionReport": return OptionDescriptor.create(
                "PrintCodeCompressionReport", 
                OptionType.Debug, 
                Boolean.class, 
                "Prints a code compression report with image layout and per-method code compression diagnostics.", 
                getContainer(), 
                CodeCompressionOptions.ConcealedOptions.PrintCodeCompressionReport, 
                "PrintCodeCompressionReport", 
                OptionStability.EXPERIMENTAL, 
                false, 
                "");
        }
        // An unknown name yields null rather than an exception, so callers must check the result.
        return null;
    }

    @Override public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // i counts the descriptors handed out; hasNext stops at 2, the number of cases in get.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 2;
            }
            @Override
            public OptionDescriptor next() {
                // The post-increment moves the cursor before the case is chosen: 0 gives
                // EnableCodeCompression, 1 gives PrintCodeCompressionReport, and a third call sees
                // 2 and throws NoSuchElementException.
                switch (i++) {
                    case 0: return get("EnableCodeCompression");
                    case 1: return get("PrintCodeCompressionReport");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
