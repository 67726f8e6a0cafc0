/*
 * Describes the single enterprise Web Image option, ConstantBinaryFormat, to Graal's option
 * system. Lookup by name goes through get, and the iterator yields the same descriptor by calling
 * get, so both paths share one definition.
 */
package com.oracle.svm.enterprise.hosted.webimage;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// Checkstyle: start
public
// Checkstyle: stop
class EnterpriseWebImageOptions_OptionDescriptors implements OptionDescriptors {
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        // Created lazily on first use and reused for every later lookup.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(EnterpriseWebImageOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The name is compared only after the container removes its prefix.
        switch (getContainer().unprefixed(value)) {
            case "ConstantBinaryFormat": return OptionDescriptor.create(
            "ConstantBinaryFormat",
            OptionType.Debug,
            EnterpriseWebImageOptions.BinaryFormat.class,
            "Determines which binary format is used for objects constructed at build-time.",
            getContainer(),
            EnterpriseWebImageOptions.ConstantBinaryFormat,
            "ConstantBinaryFormat",
            OptionStability.EXPERIMENTAL,
            false,
            "");
        }
        // Any other name returns null rather than throwing.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // Exactly one descriptor exists, so hasNext is true only while i is 0.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("ConstantBinaryFormat");
                }
                // A second call to next finds i at 1, matches no case and throws
                // NoSuchElementException.
                throw new NoSuchElementException();
            }
        };
    }
}
