/*
 * Describes the single IncludeSBOM option to the Graal options framework: get maps that name to a
 * descriptor bound to the IncludeSBOM key in d.SbomOptions, and the iterator walks that one
 * descriptor.
 */
package com.oracle.svm.enterprise.sbom;

import com.oracle.svm.core.option.LocatableMultiOptionValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class SbomOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        return switch (value) {
            // The help text says a bare flag means cyclonedx, which matches the API option default
            // declared on the key.
            case "IncludeSBOM" -> OptionDescriptor.create(
                    "IncludeSBOM",
                    OptionType.User,
                    LocatableMultiOptionValue.Strings.class,
                    "Embed a Software Bill of Materials (SBOM) in the executable or shared library for passive inspection. A comma-separated list can contain `cyclonedx`,  `strict` (defaults to `cyclonedx` if no argument is provided), or `export` to save the SBOM to the native executable's output directory. The optional `strict` flag aborts the build if any class cannot be matched to a library in the SBOM. For example: `--enable-sbom=cyclonedx,strict`.",
                    com.oracle.svm.enterprise.sbom.d.SbomOptions.class,
                    "IncludeSBOM",
                    com.oracle.svm.enterprise.sbom.d.SbomOptions.IncludeSBOM,
                    false,
                    "");
            // Any other name is unknown to this set, so the lookup yields null.
            default -> null;
        };
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts descriptors handed out; only index 0 is valid, so hasNext turns false after
            // one call to next.
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                return switch (index++) {
                    case 0 -> get("IncludeSBOM");
                    // A call to next past the end throws, as the Iterator contract requires.
                    default -> throw new NoSuchElementException();
                };
            }
        };
    }
}
