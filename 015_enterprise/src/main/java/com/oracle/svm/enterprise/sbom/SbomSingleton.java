package com.oracle.svm.enterprise.sbom;

/**
 * The software bill of materials of the image, registered in the image singletons by the feature
 * that builds it: a tree of maps, lists and values that {@link SbomWriter} writes as JSON.
 */
public interface SbomSingleton {
    Object getSbom();
}
