package com.oracle.svm.enterprise.hosted.obfuscation;

import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class ObfuscationFeature_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Created lazily on the first getContainer call and reused afterwards.
     */
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        if (this.cachedContainer == null) {
            this.cachedContainer = new OptionsContainer.Default(ObfuscationFeature.Options.class);
        }
        return this.cachedContainer;
    }

    public OptionDescriptor get(String name) {
        // The container prefix is removed before matching; an unknown name returns null instead of
        // throwing.
        switch (getContainer().unprefixed(name)) {
            case "AdvancedObfuscation":
                return OptionDescriptor.create("AdvancedObfuscation", OptionType.User, AccumulatingLocatableMultiOptionValue.Strings.class, "Apply advanced obfuscation to make reverse engineering harder. Use 'export-mapping' to export a mapping file from original to obfuscated names.", getContainer(), ObfuscationFeature.Options.AdvancedObfuscation, "AdvancedObfuscation", OptionStability.EXPERIMENTAL, false, "");
            default:
                return null;
        }
    }

    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int i = 0;

            public boolean hasNext() {
                // Yields exactly one descriptor; calling next after that throws
                // NoSuchElementException.
                return i < 1;
            }

            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("AdvancedObfuscation");
                    default:
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
