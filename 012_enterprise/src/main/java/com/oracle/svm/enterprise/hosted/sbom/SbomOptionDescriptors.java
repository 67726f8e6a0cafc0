/*
 * Describes the single IncludeSBOM option declared in r.Options to the options framework.
 * getContainer creates one container over r.Options on first use and then reuses it. get matches
 * the requested name against IncludeSBOM and builds its descriptor. The iterator produces that
 * same descriptor by calling get, so both lookup paths agree.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * Option descriptors for the options declared in {@link r.Options}.
 */
public class SbomOptionDescriptors implements OptionDescriptors {

    /**
     * Set on the first getContainer call; there is no synchronization.
     */
    private OptionsContainer cachedContainer;

    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(r.Options.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        OptionsContainer c = getContainer();
        // Only the result of unprefixed is compared against the option name.
        String n = c.unprefixed(value);
        switch (n) {
            case "IncludeSBOM": {
                // A new descriptor is built on every call. It binds the name to the
                // r.Options.IncludeSBOM key and its accumulating string-list type, and carries the
                // help text listing the accepted values and the embed default.
                return OptionDescriptor.create(
                                "IncludeSBOM",
                                OptionType.User,
                                AccumulatingLocatableMultiOptionValue.Strings.class,
                                """
                                                Assemble a Software Bill of Materials (SBOM) for the executable or shared library based on the results from the static analysis. Comma-separated list can contain 'embed' to store the SBOM in data sections of the binary, 'export' to save the SBOM in the output directory, \
                                                'classpath' to include the SBOM as a Java resource on the classpath at 'META-INF/native-image/sbom.json', \
                                                'strict' to abort the build if any type (such as a class, interface, or annotation) cannot be matched to an SBOM component, 'cyclonedx' (the only format currently supported), \
                                                and 'class-level' to include class-level metadata. Defaults to embedding an SBOM: '--enable-sbom=embed'. To disable the SBOM feature, use '--enable-sbom=false' on the command line.""",
                                c,
                                r.Options.IncludeSBOM,
                                "IncludeSBOM",
                                OptionStability.STABLE,
                                false,
                                "");
            }
        }
        // Unknown names yield null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts how many descriptors next has already returned.
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound 1 is the number of options described here; adding an option means
                // raising it and adding cases to both next and get.
                return i < 1;
            }

            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0:
                        return get("IncludeSBOM");
                    default:
                        // A second call to next throws, as the Iterator contract requires once
                        // hasNext is false.
                        throw new NoSuchElementException();
                }
            }
        };
    }
}
