/*
 * Describes the two expert options DetailedCAHPReasons and UseArrayIndexesInCAHPs held in
 * EnterpriseImageHeapReasonSupport.Options. getContainer builds the options container once and
 * then reuses it. get maps a name, with or without the container prefix, to a newly built
 * descriptor. The iterator walks the two names in a fixed order and calls get for each one. Every
 * descriptor is built through createDescriptor, so all of them share the same container and
 * experimental stability.
 */
package com.oracle.svm.enterprise.hosted.image;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class EnterpriseImageHeapReasonSupport_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Null until the first getContainer call; every descriptor made after that refers to this same
     * container.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(EnterpriseImageHeapReasonSupport.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // unprefixed strips the container's prefix first, so a name with or without that prefix
        // reaches the same case; any other name falls through to null.
        switch (getContainer().unprefixed(value)) {
            case "DetailedCAHPReasons" -> {
                return createDescriptor("DetailedCAHPReasons", OptionType.Expert, Boolean.class,
                        "Enable detailed CAHP reasons in Context-Augmented Heap Paths (CAHPs).",
                        EnterpriseImageHeapReasonSupport.Options.DetailedCAHPReasons, "DetailedCAHPReasons");
            }
            case "UseArrayIndexesInCAHPs" -> {
                return createDescriptor("UseArrayIndexesInCAHPs", OptionType.Expert, Boolean.class,
                        "Enable use of array indexes in Context-Augmented Heap Paths (CAHPs).",
                        EnterpriseImageHeapReasonSupport.Options.UseArrayIndexesInCAHPs, "UseArrayIndexesInCAHPs");
            }
        }
        return null;
    }

    private OptionDescriptor createDescriptor(String name, OptionType type, Class<?> valueType, String help, OptionKey<?> value,
                                              String fieldName) {
        // The final false and empty string are passed unchanged for both options.
        return OptionDescriptor.create(name, type, valueType, help, getContainer(), value, fieldName, OptionStability.EXPERIMENTAL, false, "");
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        EnterpriseImageHeapReasonSupport_Options_OptionDescriptors options = this;

        return new Iterator<OptionDescriptor>() {
            // Position of the next option to yield: 0 and 1 map to the two names, and any value
            // from 2 on means the walk is finished.
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < 2;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances the position even when the call throws, so hasNext
                // stays false once the end is reached.
                switch (i++) {
                    case 0:
                        return options.get("DetailedCAHPReasons");
                    case 1:
                        return options.get("UseArrayIndexesInCAHPs");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
