package com.oracle.svm.enterprise.hosted.sbom;

/**
 * Represents a hash value for a software component. The hash includes the algorithm used and the
 * computed hash value.
 */
record ComponentHash(String algorithm, String hash) {

}
