/*
 * Describes the single SubstitutionChecksumMetadata option to the Graal option system. get strips
 * the container prefix from the requested name and maps it to a descriptor bound to the option
 * key, and the iterator yields only that descriptor.
 */
package com.oracle.svm.enterprise.hosted.substitute;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class SubstitutionCheckSumProcessor_Options_OptionDescriptors implements OptionDescriptors {
    /**
     * Created on the first getContainer call and reused afterwards; both get and the iterator go
     * through it.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstitutionCheckSumProcessor.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // Any other name falls through to the null return below.
        switch (getContainer().unprefixed(value)) {
            case "SubstitutionChecksumMetadata":
                // Registers the option as an experimental String option of type Debug, with its
                // help text.
                return OptionDescriptor.create("SubstitutionChecksumMetadata", OptionType.Debug, String.class, "Write class-based substitution checksum metadata to the specified JSON file", getContainer(), SubstitutionCheckSumProcessor.Options.SubstitutionChecksumMetadata, "SubstitutionChecksumMetadata", OptionStability.EXPERIMENTAL, false, "");
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts the descriptors handed out, so hasNext is true only before the first next
            // call, and a second next throws NoSuchElementException.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("SubstitutionChecksumMetadata");
                }
                throw new NoSuchElementException();
            }
        };
    }
}
