/*
 * Looks up foreign call descriptors for primitive and object raw copies, each keyed by
 * disjointness and killed location.
 */
package com.oracle.svm.enterprise.core.copying;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

import org.graalvm.word.LocationIdentity;

public interface RawMemCopyForeignCalls {

    ForeignCallDescriptor lookupPrimitiveRawMemCopyDescriptor(boolean isDisjoint, LocationIdentity locationIdentity);

    ForeignCallDescriptor lookupRawObjectMemCopyDescriptor(boolean isDisjoint, LocationIdentity locationIdentity);
}
