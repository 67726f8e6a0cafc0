/*
 * Describes the two options declared in EnterpriseImageHeapObjectSortFeature.Options so the option
 * system can look them up by name and iterate over them. A lookup first removes any prefix through
 * the shared container. It then builds a descriptor with the name, type, value class, help text,
 * declaring container, key and stability. The iterator returns both descriptors in a fixed order
 * and then throws.
 */
package com.oracle.svm.enterprise.hosted.heap.layout;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class EnterpriseImageHeapObjectSortFeature_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Created on the first call to getContainer and reused afterward.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(EnterpriseImageHeapObjectSortFeature.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // Names other than the two options give null. Each successful call builds a new
        // descriptor.
        return switch (getContainer().unprefixed(value)) {
            // Type, help text and stability here repeat the @Option annotation on the key's field.
            case "ImageHeapObjectSortStrategy" -> OptionDescriptor.create(
                            /*name*/ "ImageHeapObjectSortStrategy",
                            /*type*/ OptionType.Expert,
                            /*optionValueType*/ EnterpriseImageHeapObjectSortFeature.ImageHeapObjectSortKind.class,
                            /*help*/ "Object sorting strategy for image-heap layouting.",
                            /*declaringClasses*/ getContainer(),
                            /*option*/ EnterpriseImageHeapObjectSortFeature.Options.ImageHeapObjectSortStrategy,
                            /*fieldName*/ "ImageHeapObjectSortStrategy",
                            OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecationMessage*/ "");
            case "PrintImageHeapSortDiagnostics" -> OptionDescriptor.create(
                            /*name*/ "PrintImageHeapSortDiagnostics",
                            /*type*/ OptionType.Debug,
                            /*optionValueType*/ java.lang.Boolean.class,
                            /*help*/ "Print diagnostics for image-heap sorting.",
                            /*declaringClasses*/ getContainer(),
                            /*option*/ EnterpriseImageHeapObjectSortFeature.Options.PrintImageHeapSortDiagnostics,
                            /*fieldName*/ "PrintImageHeapSortDiagnostics",
                            OptionStability.EXPERIMENTAL,
                            /*deprecated*/ false,
                            /*deprecationMessage*/ "");
            default -> null;
        };
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 2 equals the number of named cases in next, so adding an option means
                // updating both.
                return i < 2;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances the cursor before the switch selects a case, so
                // after the last descriptor every further call throws NoSuchElementException.
                return switch (i++) {
                    case 0 -> EnterpriseImageHeapObjectSortFeature_Options_OptionDescriptors.this.get("ImageHeapObjectSortStrategy");
                    case 1 -> EnterpriseImageHeapObjectSortFeature_Options_OptionDescriptors.this.get("PrintImageHeapSortDiagnostics");
                    default -> throw new NoSuchElementException();
                };
            }
        };
    }
}
