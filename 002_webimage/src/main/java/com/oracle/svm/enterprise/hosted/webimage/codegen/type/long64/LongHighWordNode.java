/*
 * Represents the upper 32 bits of a primitive long as a 32-bit floating value, with a stamp
 * derived from the long's known bits. It is built through forHighWord, for instance when
 * NewLong64Node splits a long into the fields of a virtual Long64 object.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.type.long64;

import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.graph.NodeClass;
import jdk.graal.compiler.nodeinfo.NodeCycles;
import jdk.graal.compiler.nodeinfo.NodeInfo;
import jdk.graal.compiler.nodeinfo.NodeSize;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.vm.ci.code.CodeUtil;

/**
 * A node that accesses the high 32 bits of a long.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, cyclesRationale = "Setting a value for the cycles does not make sense in the Web Image context", size = NodeSize.SIZE_IGNORED)
public class LongHighWordNode extends FloatingNode {

    public static final NodeClass<LongHighWordNode> TYPE = NodeClass.create(LongHighWordNode.class);

    @Input protected ValueNode input;

    protected LongHighWordNode(ValueNode primitiveLong, Stamp intStamp) {
        super(TYPE, intStamp);
        this.input = primitiveLong;
    }

    public static LongHighWordNode forHighWord(ValueNode primitiveLong, IntegerStamp stamp) {
        // Both bit masks are shifted right by 32 and narrowed to 32 bits, which keeps the
        // known-bit facts of the high word. For example, a mayBeSet of 0x0000_0003_0000_0000
        // becomes 0x3, so the high word lies in 0..3.
        IntegerStamp intStamp = IntegerStamp.stampForMask(32,
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mustBeSet() >> Integer.SIZE, Integer.SIZE), Integer.SIZE),
                        CodeUtil.zeroExtend(CodeUtil.narrow(stamp.mayBeSet() >> Integer.SIZE, Integer.SIZE), Integer.SIZE));
        return new LongHighWordNode(primitiveLong, intStamp);
    }

    public ValueNode getInput() {
        return input;
    }
}
