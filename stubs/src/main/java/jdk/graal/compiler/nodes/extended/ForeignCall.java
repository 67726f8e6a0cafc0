// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.nodes.ValueNode;

/** A call of a foreign function: its descriptor and its arguments. */
public interface ForeignCall {
    ForeignCallDescriptor getDescriptor();

    ValueNode[] getArguments();
}
