/*
 * Defines the serializer contract an SBOM format implements, and maps a format name to an
 * implementation: cyclonedx is the one supported name and yields an SbomGenerator.
 */
package com.oracle.svm.enterprise.sbom;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

interface SbomFormat {
    String CYCLONEDX_FORMAT = "cyclonedx";

    Set<String> SUPPORTED_FORMATS = Set.of(CYCLONEDX_FORMAT);

    String INVALID_FORMAT_MESSAGE = "Invalid SBOM format specified. Native Image supports the following formats:";

    /**
     * Builds the error text with each supported format on its own tab-indented line after the
     * fixed message.
     */
    static StringBuilder invalidFormatMessage() {
        StringBuilder message = new StringBuilder(INVALID_FORMAT_MESSAGE);

        for (String format : SUPPORTED_FORMATS) {
            message.append("\n\t" + format);
        }

        return message;
    }

    static Optional<SbomFormat> fromName(String name) {
        return switch (name) {
            case CYCLONEDX_FORMAT -> Optional.of(new SbomGenerator());
            default -> Optional.empty();
        };
    }

    String serialize(Collection<SbomComponent> components);

    String getFileSuffix();
}
