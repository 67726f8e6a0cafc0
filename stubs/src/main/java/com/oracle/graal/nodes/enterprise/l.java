// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.nodes.enterprise;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodes.calc.FloatingNode;

/** The id of the processor the thread runs on, read with RDPID; the obfuscated name is the compiler's. */
public final class l extends FloatingNode {
    public static final NodeClass<l> TYPE = NodeClass.create(l.class);

    public l() {
        super(TYPE, IntegerStamp.create(Integer.SIZE));
    }
}
