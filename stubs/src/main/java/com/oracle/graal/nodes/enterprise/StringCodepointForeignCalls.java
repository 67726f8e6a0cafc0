// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;

/** The foreign calls that turn a String's codepoint index into a byte index. */
public final class StringCodepointForeignCalls {
    public static final ForeignCallDescriptor[] FOREIGN_CALLS = {};

    private StringCodepointForeignCalls() {
    }
}
