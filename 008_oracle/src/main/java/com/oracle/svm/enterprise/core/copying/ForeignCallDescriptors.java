/*
 * Supplies foreign-call descriptors for raw copies, chosen by whether source and destination are
 * disjoint and by the array location the copy writes.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import org.graalvm.word.LocationIdentity;

public interface ForeignCallDescriptors {
    ForeignCallDescriptor primitiveCopyDescriptor(boolean disjoint, LocationIdentity arrayLocation);

    ForeignCallDescriptor objectCopyDescriptor(boolean disjoint, LocationIdentity arrayLocation);
}
