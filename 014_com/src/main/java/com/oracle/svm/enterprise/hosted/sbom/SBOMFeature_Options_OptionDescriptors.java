/*
 * Describes the single IncludeSBOM option of SBOMFeature.Options to the option system. get strips
 * any container prefix from the name and builds a new descriptor with the option's help text,
 * value type, key and stability. The iterator yields just that one descriptor. getContainer
 * creates the container on first use and caches it for both get and the descriptor.
 */
package com.oracle.svm.enterprise.hosted.sbom;

import com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * The {@link OptionDescriptor}s for {@link SBOMFeature.Options}.
 */
public class SBOMFeature_Options_OptionDescriptors implements OptionDescriptors {
    @Override
    public OptionsContainer getContainer() {
        // Because creation is lazy, get works even when getContainer was never called, and later
        // calls return the same instance.
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SBOMFeature.Options.class);
        }
        return cachedContainer;
    }

    private OptionsContainer cachedContainer;

    @Override
    public OptionDescriptor get(String value) {
        // Any name other than IncludeSBOM yields null, meaning the option is unknown; each match
        // builds a new descriptor object.
        return switch (getContainer().unprefixed(value)) {
            case
                    "IncludeSBOM" ->
                    OptionDescriptor.create(
                            "IncludeSBOM",
                            OptionType.User,
                            AccumulatingLocatableMultiOptionValue.Strings.class,
                            "Assemble a Software Bill of Materials (SBOM) for the executable or shared library based on the results from the static analysis. Comma-separated list can contain 'embed' to store the SBOM in data sections of the binary, 'export' to save the SBOM in the output directory, 'classpath' to include the SBOM as a Java resource on the classpath at 'META-INF/native-image/sbom.json', 'hashes' to include component hashes, 'strict' to abort the build if any type (such as a class, interface, or annotation) cannot be matched to an SBOM component or if a component hash could not be created, 'cyclonedx' (the only format currently supported), and 'class-level' to include class-level metadata. Defaults to embedding an SBOM: '--enable-sbom=embed'. To disable the SBOM feature, use '--enable-sbom=false' on the command line.",
                            getContainer(),
                            SBOMFeature.Options.IncludeSBOM,
                            "IncludeSBOM",
                            OptionStability.STABLE,
                            false,
                            ""
                    );
            default -> null;
        };
    }

    /**
     * Iterator driven by a counter over exactly one element: hasNext is true only while i is 0.
     */
    private final class OptionDescriptorsIterator implements Iterator<OptionDescriptor> {
        int i = 0;

        @Override
        public boolean hasNext() {
            return i < 1;
        }

        @Override
        public OptionDescriptor next() {
            // i is incremented even on the failing path, so calls past the end keep throwing
            // NoSuchElementException. Case 0 delegates to get, so the descriptor is defined in one
            // place.
            return switch (i++) {
                case 0 -> SBOMFeature_Options_OptionDescriptors.this.get("IncludeSBOM");
                default -> throw new NoSuchElementException();
            };
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Each call starts a new iterator, so the descriptors can be walked again.
        return new OptionDescriptorsIterator();
    }
}
