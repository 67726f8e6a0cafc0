package com.oracle.svm.enterprise.sbom;

import java.util.Optional;

/**
 * Looks up the value of a build property, such as one declared in a pom.xml.
 */
@FunctionalInterface
interface PropertyResolver {
    /**
     * Empty when no value is known for the property.
     */
    Optional<String> resolve(String property);
}
