package com.oracle.svm.enterprise.hosted.sbom;

import java.util.HashMap;

/**
 * Producer used when no {@link CollaborativeSBOMProducer} can be created.
 */
final class StandaloneSBOMProducer extends SBOMProducer {

    StandaloneSBOMProducer() {
        // Starts with an empty, private package cache.
        super(new HashMap<>());
    }

}
