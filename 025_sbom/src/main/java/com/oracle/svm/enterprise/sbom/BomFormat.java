package com.oracle.svm.enterprise.sbom;

import java.io.IOException;
import java.util.Collection;

/**
 * A format that an SBOM is written in.
 */
interface BomFormat {

    String getFormatName();

    /** The file extension of the output file, with its leading dot. */
    String getFileExtension();

    /**
     * The whole document is returned as one string.
     */
    String serialize(Collection<Component> components) throws IOException;
}
