// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.extended;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.nodes.ValueNode;

public class ForeignCall {

    public ForeignCallDescriptor getDescriptor() {
        return null;
    }

    public Iterable<ValueNode> getArguments() {
        return null;
    }
}
